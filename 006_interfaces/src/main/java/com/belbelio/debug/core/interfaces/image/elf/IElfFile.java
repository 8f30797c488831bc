package com.belbelio.debug.core.interfaces.image.elf;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;

import java.io.IOException;

/**
 * Read access to an ELF file: its header, its section and segment tables, its symbol and string
 * tables, and raw byte ranges returned as IELFBuffer views.
 */
public interface IElfFile {

	/**
	 * Access methods for the ELF file header.
	 *
	 * @return the ELF header
	 */
	IElfHeader getELFHeader();
	
	/**
	 * Access methods for the ELF file sections.
	 *
	 * @return the list of sections of the  ELF file
	 */
	IElfSection[] getSections();
	
	/**
	 * Access methods for the ELF file segments.
	 *
	 * @return the list of segments of the ELF file
	 */
	IElfSegment[] getSegments();
	
	/**
	 * Read a section of an ELF file
	 * 
	 * @param offset - the offset into the ELF file to retrieve the ELF section data
	 * @param len the length of the ELF section to retrieve
	 * @return an {@link IELFBuffer} containing the ELF section
	 * @throws IOException 
	 */
	IELFBuffer getBuffer(long offset, long len) throws IOException;
	
	/**
	 * Get an execution address based on an absolute address. This will attempt to find
	 * the ELF section that the address is within and use internal section information to adjust
	 * the address This is particularly useful when reading ELF sections with absolute addresses,
	 * like in vmlinux
	 *
	 * @param address
	 * @return an execution address corresponding to the absolute address
	 * @throws DebugException if an error occurs
	 */
	IAddress getExecutionAddress(IAddress address) throws DebugException;

	/**
	 * Find the statically-linked symbol table, or null
	 * @return the section corresponding to the static symbol table of the ELF file, or null if not found.
	 * @throws DebugException if an error occurs
	 */
	IElfSection getStaticSymbolTableSection() throws DebugException;
	
	/**
	 * Process an ELF symbol table.
	 *
	 * @param symTabSection section to process.
	 * @param symbolProcessor an object that handles {@link IInternalElfSymbol} instances read from the ELF symbol table.
	 * @throws DebugException if an error occurs
	 * @throws IOException if an error occurs
	 */
	void processSymTab(IElfSection symTabSection, IElfSymbolProcessor symbolProcessor)
			throws DebugException, IOException;

	/**
	 * Declared to throw IOException, so callers must handle or propagate a failure while closing.
	 * The interface does not state whether buffers already handed out stay readable afterwards.
	 */
	void close() throws IOException;

	/**
	 * Returns the expressions-package ByteOrder, not the java.nio.ByteOrder used by IElfHeader and
	 * IELFBuffer. Unlike those, it can throw DebugException.
	 */
	ByteOrder getByteOrder() throws DebugException;

	/**
	 * Returns the symbol table section for this ELF file.
	 *
	 * @return the symbol table section
	 * @throws DebugException if an error occurs
	 * @throws IOException if an error occurs
	 */
	IElfSection getSymbolTableSection() throws DebugException, IOException;

	/**
	 * Reads a string table and returns an IElfBuffer.
	 *
	 * @param nameOffset the offset identifying the string table to read.
	 * @return a buffer holding the string table
	 * @throws IOException if an error occurs
	 * @throws DebugException if an error occurs
	 */
	IELFBuffer readStringTable(int nameOffset) throws DebugException, IOException;
}
