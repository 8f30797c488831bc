/*
 * Opens an ELF image through an ElfFileReader, wraps its header, sections and segments, and
 * rebases section addresses through a relocator chosen by the file type. The constructor does all
 * the work in a fixed order: it checks the header, compares word size with the load offset, reads
 * section headers and the section name table, gathers per-section load addresses, reads segment
 * headers, and then relocates. If that sequence throws a DebugException or IOException, the reader
 * is closed. Later symbol-table walks, dynamic-entry walks and buffer reads reuse the same reader
 * and relocator until close. Subclasses decide which headers are accepted and supply the
 * relocation engine.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.image.elf.IElfHeader;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.core.interfaces.image.elf.IElfSegment;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolProcessor;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolTable;
import com.belbelio.debug.core.interfaces.image.elf.IInternalElfSymbol;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.imagereaders.elf.ElfFileReader;
import com.belbelio.imagereaders.elf.Elf_Dyn;
import com.belbelio.imagereaders.elf.Elf_Ehdr;
import com.belbelio.imagereaders.elf.Elf_Phdr;
import com.belbelio.imagereaders.elf.Elf_Shdr;
import com.belbelio.imagereaders.elf.Elf_Sym;
import com.belbelio.imagereaders.elf.IElfDynCallback;
import com.belbelio.imagereaders.elf.IElfSymCallback;
import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public abstract class ELFFile implements IElfFile
{
	private static Log log = LogFactory.getLog(ELFFile.class);

    /**
     * Every read after construction goes through this reader; close and a failed constructor close
     * it.
     */
    private ElfFileReader reader;
	/**
	 * Null means no rebasing. It also supplies the address space for zero addresses given to
	 * unplaced sections and the physical offset difference passed to each segment.
	 */
	protected IAddress loadAddress;
	protected ByteOrder byteOrder;	
	/**
	 * Filled lazily by getByteOrder and null until the first successful call.
	 */
	private com.belbelio.debug.core.interfaces.expressions.ByteOrder headerByteOrder;
	protected IElfHeader ehdr;
	protected ELFSection[] sections;
	protected ELFSegment[] segments;		
	protected IELFBuffer sectionStringTable;
	protected IElfSymbolTable staticSymbolTable;
	protected IElfSymbolTable dynamicSymbolTable;
    /**
     * Set once in the constructor and shared by applyRelocations and every symbol built in
     * processSymTab.
     */
    @Nonnull
    private final IELFSymbolRelocator symbolRelocator;
    
	private final File file;
	
	/**
	 * Delegates to the full constructor with the final flag false.
	 */
	protected ELFFile(File file, IAddress loadAddress, List<IImageSectionRelocInformation> sectionLoadAddresses) throws IOException,
	DebugException
	{
		this(file, loadAddress, sectionLoadAddresses, false);
	}

	/**
	 * loadOffset may be null, meaning no rebasing. sectionInformation may be null; when it is
	 * given, it is the caller's list and may gain entries here. If a DebugException (such as an
	 * ImageReaderException) or IOException escapes, the reader is closed before rethrowing.
	 */
	protected ELFFile(File file, IAddress loadOffset, List<IImageSectionRelocInformation> sectionInformation, boolean relocCheckSuppressed)
			throws IOException, DebugException
	{
		log.debug("filename=" + file.getAbsolutePath() + ", loadOffset=" + loadOffset);
		// Starts a background read of the whole file; the constructor does not wait for it.
		preRead(file);
		
		// The reader is created before the try block, so both catch blocks always have a reader to
		// close.
		this.setReader(new ElfFileReader(file, 5, 4096L, 10000));
				
		try
		{
			loadAddress = loadOffset;
			this.file = file;
			
			Elf_Ehdr header = getReader().getElfHeader();
			ehdr = new ELFHeader(header);
			
			// Subclass hook that runs before anything beyond the header is read; it rejects a file
			// by throwing ImageReaderException.
			checkSupported(ehdr, file);

			// This check runs only when rebasing. For example, an ELFCLASS64 image with a 32-bit
			// offset throws a DebugException, while an unknown class gives size 0 and skips the
			// check.
			if (loadOffset != null)
			{
				int size;
				switch (ehdr.getEIClass())
				{
					case IElfHeader.ELFCLASS32:
						size = 32;
						break;

					case IElfHeader.ELFCLASS64:
						size = 64;
						break;
						
					default:
						size = 0;
				}
				
				if ((size != 0) && (size != loadOffset.getSizeInBits()))
					throw new DebugException(Messages.IMAGE_DIFFERENT_SIZE_TO_OFFSET.format(file,
					                                                                         size,
					                                                                         loadOffset.getSizeInBits(),
					                                                                         loadOffset.getAddressSpace()
					                                                                                   .getAddressPrefix()));
			}

	    	byteOrder = ehdr.getByteOrder();
	    	
			// Sections must exist before readStringTable, which indexes the sections array.
			readSectionHeaders();
			
			sectionStringTable = readStringTable(ehdr.getSectionStringTableIndex());
			// Every section needs its name table before any name() call below.
			for (ELFSection section: sections)
			{
			    section.setStringTable(sectionStringTable);
			}
			
			// Non-allocated PROGBITS sections of a relocatable file are placed at zero unless specified
			if (ehdr.getType() == Elf_Ehdr.ET_REL && loadAddress != null)
			{
				for (ELFSection section: sections)
				{
				    if (((section.getFlags() & ELFSection.SHF_ALLOC) == 0) && section.getType() == ELFSection.SHT_PROGBITS)
				    {
				        // A null list is replaced by a local one, so the defaults added here are
				        // then not seen by the caller.
				        if (sectionInformation == null)
				        {
				            sectionInformation = new ArrayList<IImageSectionRelocInformation>();
				        }
				        
				        final String name = section.name();				        
				        // A section the caller already named keeps the caller's address. Any other
				        // such section gets the zero address of the load address's space.
				        if (!sectionSpecified(sectionInformation, name))
				        {
				            sectionInformation.add(new IImageSectionRelocInformation()
				            {
                                @Override
                                public IAddress getStartAddress() throws DebugException
                                {
                                    return loadAddress.getAddressSpace().getZeroAddress();
                                }

                                @Override
                                public String getSectionName() throws DebugException
                                {
                                    return name;
                                }
				                
				            });
				        }
				    }
				}				
			}
			
			// Maps section number to the absolute start address requested for it; the map stays
			// empty when there is no section information.
			Map<Long, Long> sectionOffsets = new HashMap<Long, Long>();
			if (sectionInformation != null)
			{					
				// The map is built only after names are set. If two sections share a name, the
				// later one wins.
				Map<String, IElfSection> sectionNames = new HashMap<String, IElfSection>();
				for (IElfSection section : getSections())
				{
					sectionNames.put(section.name(), section);
				}

				for (IImageSectionRelocInformation info : sectionInformation)
				{
				    IElfSection section = sectionNames.get(info.getSectionName());					
					// An unknown name aborts construction, and the catch below then closes the
					// reader.
					if (section == null)
						throw new ImageReaderException(Messages.SECTION_NOT_FOUND.format(info.getSectionName()));

					// This only logs a warning; the offset is still recorded on the next line.
					if (((section.getFlags() & ELFSection.SHF_ALLOC) == 0) && (section.getType() != ELFSection.SHT_PROGBITS))
					{
						log.warn(Messages.SECTION_NOT_PRESENT_ON_TARGET.format(info.getSectionName()));
					}

					// If a section is listed twice, the later entry overwrites the earlier one.
					sectionOffsets.put(section.getNumber(), info.getStartAddress().getAddress());
				}				
			}		
			
			// Runs after loadAddress is set, because each segment receives it as its physical
			// offset difference.
			readSegmentHeaders();	
						
			
			// If the type has the ET_REL bit set, sections are placed from sectionOffsets;
			// otherwise every address moves by one offset, which is 0 when no load offset was
			// given.
			if ((ehdr.getType() & Elf_Ehdr.ET_REL) != 0)
			{
				symbolRelocator = new ELFSymbolRelocator(this, sectionOffsets, loadOffset);
			}
			else
			{
				symbolRelocator = new ELFOffsetRelocator(loadOffset == null ? 0 : loadOffset.getAddress());
			}
			
            // Runs last, once the sections and the relocator both exist, and rewrites each section
            // address in place.
            applyRelocations(symbolRelocator);
		}
		catch(DebugException ex)
		{
		    // Closing here means a failed construction does not leave the file handle open.
		    getReader().close();
			throw ex;
		}
		catch(IOException ex)
		{
            getReader().close();
			throw ex;
		}
	}

    /**
     * Reads the file sequentially in 8192-byte chunks and discards the data. Every I/O error is
     * swallowed and both handles are closed in finally. Because the thread is a daemon, it does
     * not keep the JVM alive.
     */
    private void preRead(File file)
    {
	    Thread backgroundThread = new Thread("Prereading file " + file.getAbsolutePath())
        {
            @Override
            public void run()
            {
            	RandomAccessFile raFile = null;
            	FileChannel channel = null;
            	try
            	{
            		raFile = new RandomAccessFile(file, "r");
                    channel = raFile.getChannel();
                    ByteBuffer buffer = ByteBuffer.allocate(8192);
                    do
                    {
                        int bytesRead = channel.read(buffer);
                        // clear resets the position so the next read fills the whole buffer again;
                        // the loop ends only when read returns -1.
                        buffer.clear();
                        if (bytesRead == -1)
                        {
                            break;
                        }
                    } 
                    while(true);
            	}
            	catch (FileNotFoundException e)
            	{
            	}
            	catch (IOException e)
            	{
            	}
				finally
				{
					if (channel != null)
					{
						try
						{
							channel.close();
						} 
						catch (IOException e)
						{
						}
					}

					if (raFile != null)
					{
						try
						{
							raFile.close();
						} 
						catch (IOException e)
						{
						}
					}
				}
            }
        };
        backgroundThread.setDaemon(true);
        backgroundThread.start();
	}

	/**
	 * Compares names exactly (case-sensitive) and returns true on the first match.
	 */
	private boolean sectionSpecified(List<IImageSectionRelocInformation> sectionInformation, String name) throws DebugException
	{
		for (IImageSectionRelocInformation relocInfo : sectionInformation)
		{
			if (relocInfo.getSectionName().equals(name))
			{
				return true;
			}
		}
		
	    return false;
	}

	/**
	 * Passes each section's address and number to the relocator. For 32-bit images the result is
	 * masked to the low 32 bits, so 0x100001000 becomes 0x1000.
	 */
	private void applyRelocations(IELFSymbolRelocator relocator)
	{		
		for (IElfSection section : getSections())
		{
			long relocated = symbolRelocator.relocateSymbol(section.getAddress(), section.getNumber());
			
			if (ehdr.getEIClass() == IElfHeader.ELFCLASS32)
			{
				relocated = relocated & 0xffffffffL;
			}
			
			section.setAddress(relocated);
		}
	}

	/**
	 * ELFDATA2LSB maps to LE. ELFDATA2MSB maps to BE8 only for ARM with the BE8 flag set, and to
	 * BE otherwise. Any other EI_DATA value throws.
	 */
	private com.belbelio.debug.core.interfaces.expressions.ByteOrder retrieveByteOrder() throws DebugException
	{
		if (ehdr.getEIData() == IElfHeader.ELFDATA2LSB)
		{
			return com.belbelio.debug.core.interfaces.expressions.ByteOrder.LE;
		}
		else if (ehdr.getEIData() == IElfHeader.ELFDATA2MSB)
		{
			if (ehdr.getMachine() == IElfHeader.EM_ARM 
					&& (ehdr.getFlags() & ELFHeader.EF_ARM_BE8) == IElfHeader.EF_ARM_BE8)
			{
				return com.belbelio.debug.core.interfaces.expressions.ByteOrder.BE8;
			}
			else
			{
				return com.belbelio.debug.core.interfaces.expressions.ByteOrder.BE;
			}
		}

		throw new ImageReaderException(Messages.UNKNOWN_BYTE_ORDER.format(byteOrder.toString()));
	}
	
	@Override
	public com.belbelio.debug.core.interfaces.expressions.ByteOrder getByteOrder() throws DebugException
	{
		// A throwing first call leaves the cache null, so the next call tries again.
		if (headerByteOrder==null)
		{
			headerByteOrder=retrieveByteOrder();
		}
		return headerByteOrder;
	}

	/**
	 * Sizes the array from the header count and fills it in the reader's order, numbering sections
	 * from zero. A zero count returns early and leaves an empty array.
	 */
	private void readSectionHeaders() throws IOException, ImageReaderException
	{			
		sections = new ELFSection[ehdr.getNumberOfSectionHeaders()];
		
		if (sections.length == 0)
			return;

		int sectionNumber = 0;
		
		boolean elf64 = ehdr.getEIClass() == 2;
		List<Elf_Shdr> headers = getReader().readSectionHeaders();
		for (Elf_Shdr header : headers)
		{
			sections[sectionNumber] = new ELFSection(this, header, sectionNumber, elf64, getReader());
			sectionNumber++;
		}
	}
	
	/**
	 * Adds the header entry point to baseAddress, so entry 0x400 on base 0x8000 gives 0x8400. An
	 * entry of 0 returns null rather than the base.
	 */
	public IAddress getExecutionAddress(IAddress baseAddress) throws AddressFormatException
	{
		IAddress res=null;		
		long executionOffset = ehdr.getEntry();
		if ( executionOffset != 0 )
		{
		    res = baseAddress.addOffset(executionOffset);
		}
		return res;
	}

	/**
	 * Each segment gets the load address value as its physical offset difference, or 0 when not
	 * rebasing.
	 */
	private void readSegmentHeaders() throws IOException, ImageReaderException
	{	
		segments = new ELFSegment[ehdr.getNumberOfSegmentHeaders()];
		
		long physicalOffsetDiff = loadAddress == null ? 0 : loadAddress.getAddress(); 
		
		int segmentNumber = 0;
		boolean elf64 = ehdr.getEIClass() == IElfHeader.ELFCLASS64;
		List<Elf_Phdr> segmentHeaders = getReader().readProgramHeaders();
		for (Elf_Phdr header : segmentHeaders)
		{
			segments[segmentNumber] = new ELFSegment(header,
							segmentNumber,
							physicalOffsetDiff,
							elf64, 
							getReader());
			segmentNumber++;
		}
	}

	/**
	 * An index past the known sections is read directly from the reader and wrapped; any other
	 * index returns that section's own contents.
	 */
	public IELFBuffer readStringTable(int sectionIndex) throws IOException, DebugException
	{
		if(sectionIndex >= sections.length)
		{
		    return new ELFBuffer(getReader().getSection(sectionIndex));
		}
		
		IElfSection section = (IElfSection)sections[sectionIndex];

		return section.contents();
	}

	/**
	 * The entry count is section size divided by entry size, so 0x180 bytes of 24-byte entries
	 * gives 16. The string table comes from the section named by this section's link. Every symbol
	 * is wrapped with the shared relocator and handed to the processor along with the same table.
	 */
	public void processSymTab(IElfSection section, final IElfSymbolProcessor processor) throws DebugException, IOException
	{
	    int numberOfSymbols = (int)(section.getSize() / section.getEntrySize());
	    final IElfSymbolTable table = new ELFSymbolTable(numberOfSymbols);
	    
	    table.setStringTable(readStringTable((int)section.getLink()));
	    // This one-slot holder lets the callback, whose method declares no checked exception,
	    // record a processor failure.
	    final DebugException[] failure = new DebugException[1];
	    IElfSymCallback callBack = new IElfSymCallback()
        {
            public boolean proccess(Elf_Sym sym, IByteBuffer stringTable, long offset)
            {
                IInternalElfSymbol elfSymbol = new InternalELFSymbol(symbolRelocator, sym, false);
                
                try
                {
                    processor.processElfSymbol(elfSymbol, table);
                }
                catch (DebugException e)
                {
                    // A processor failure stops the reader and is rethrown once it returns.
                    failure[0] = e;
                    return false;
                }
                return true;
            }
	    };
	        
        // The section must be an ELFSection, because its raw header is what the reader walks.
        getReader().processSymbolTable(((ELFSection)section).getHeader(), callBack);
        if (failure[0] != null)
        {
            throw failure[0];
        }
	}

    /**
     * Collects one ELFDynamicSymbol per entry until the callback stops at DT_NULL. A read failure
     * is rethrown as an ImageReaderException that names this file.
     */
    public List<ELFDynamicSymbol> processDynamicSection(IElfSection section, IAddress baseAddress) throws IOException, DebugException
    {
        List<ELFDynamicSymbol> symbols = new ArrayList<ELFDynamicSymbol>();

        IElfDynCallback callBack = getDynamicCallback(symbols, baseAddress);
        try
        {
            getReader().processDynamicSection(((ELFSection)section).getHeader(), callBack);
        }
        catch(IOException ex)
        {
            throw new ImageReaderException(Messages.FAILED_READING_FROM_FILE.format(file), ex);
        }
        return symbols;
    }
    
    /**
     * Works like processDynamicSection but walks a segment's dynamic entries instead of a
     * section's.
     */
    public List<ELFDynamicSymbol> processDynamicSegment(IElfSegment segment, IAddress baseAddress) throws IOException, DebugException
    {
        List<ELFDynamicSymbol> symbols = new ArrayList<ELFDynamicSymbol>();
        IElfDynCallback callBack = getDynamicCallback(symbols, baseAddress);
        
        try
        {
            
            getReader().processDynamicSegment(((ELFSegment)segment).getHeader(), callBack);
        }
        catch(IOException ex)
        {
            throw new ImageReaderException(Messages.FAILED_READING_FROM_FILE.format(file), ex);
        }
        return symbols;
    }

    /**
     * Sorts each entry by tag into a value, address or flag symbol and appends it to symbols.
     * Addresses are baseAddress plus d_value. Value and address symbols are placed at offset + 4,
     * while flag symbols keep the entry offset.
     */
    IElfDynCallback getDynamicCallback(final List<ELFDynamicSymbol> symbols, final IAddress baseAddress)
    {
        IElfDynCallback callBack = new IElfDynCallback()
        {
            public boolean process(Elf_Dyn symbol, long offset)
            {
                ELFDynamicSymbol sym = null;
                
                switch ((int) symbol.d_tag)
                {
                	case 0: // DT_NULL
                	{
                		// End of the dynamic array: this stops the walk without adding a symbol.
                		return false;
                	}
                    case 1:  // DT_NEEDED
                    case 2:  // DT_PLTRELSZ
                    case 8:  // DT_RELASZ
                    case 9:  // DT_RELAENT
                    case 10: // DT_STRSZ
                    case 11: // DT_SYMENT
                    case 14: // DT_SONAME
                    case 15: // DT_RPATH
                    case 18: // DT_RELSZ
                    case 19: // DT_RELENT
                    case 20: // DT_PLTREL
                    case 27: // DT_INIT_ARRAYSZ
                    case 28: // DT_FINI_ARRAYSZ
                    case 29: // DT_RUNPATH
                    case 30: // DT_FLAGS
                    {
                        sym = new ELFDynamicValueSymbol(offset + 4, (int)symbol.d_tag, (int)symbol.d_value);
                        break;
                    }
                    case 3:  // DT_PLTGOT
                    case 4:  // DT_HASH
                    case 5:  // DT_STRTAB
                    case 6:  // DT_SYMTAB
                    case 7:  // DT_RELA
                    case 12: // DT_INIT
                    case 13: // DT_FINI
                    case 17: // DT_REL
                    case 21: // DT_DEBUG
                    case 23: // DT_JMPREL
                    case 25: // DT_INIT_ARRAY
                    case 26: // DT_FINI_ARRAY
                    {                        
                        // baseAddress must be non-null whenever an address tag occurs.
                        sym = new ELFDynamicAddressSymbol(offset + 4, (int)symbol.d_tag, baseAddress.addOffset(symbol.d_value));                                
                        break;
                    }
                    case 16: // DT_SYMBOLIC
                    case 22: // DT_TEXTREL
                    case 24: // DT_BIND_NOW
                    {
                        sym = new ELFDynamicFlagSymbol(offset, (int)symbol.d_tag);
                        break;                                                
                    }
                    default:
                    {
                        // Odd tags carry values, even tags carry addresses
                        if ((symbol.d_tag & 0x1) == 0x1)
                        {
                            // For example, tag 31 is odd and becomes a value symbol, while tag 32
                            // becomes an address symbol.
                            sym = new ELFDynamicValueSymbol(offset + 4, (int)symbol.d_tag, (int)symbol.d_value);                                
                        }
                        else
                        {
                            sym = new ELFDynamicAddressSymbol(offset + 4, (int)symbol.d_tag, baseAddress.addOffset(symbol.d_value));
                        }
                        break;
                    }
                }
                
                symbols.add(sym);
                return true;
            }
        };
        return callBack;
    }

    @Override
    public IElfSection[] getSections()
	{
		// Returns a copy of the array, so callers cannot replace its entries, but the section
		// objects themselves are shared.
		return sections.clone();
	}

	public IElfSegment[] getSegments()
	{
	    return segments.clone();
    }

	public IElfSection getSection(int index)
	{
	    return (IElfSection)sections[index];
	}

	/**
	 * Prefers the static SHT_SYMTAB section and falls back to SHT_DYNSYM; returns null if neither
	 * exists.
	 */
	public IElfSection getSymbolTableSection() throws ImageReaderException, IOException
	{
		IElfSection section = getStaticSymbolTableSection();
		
		if (section == null)
		{
			section = getDynamicSymbolTableSection();
		}
		
		return section;
	}

	/**
	 * Scans up to the header's section count and returns the first match.
	 */
	public IElfSection getStaticSymbolTableSection() throws ImageReaderException
	{
		for(int i = 0; i < ehdr.getNumberOfSectionHeaders(); i++)
			switch((int)((IElfSection)sections[i]).getType())
			{
				case IElfSection.SHT_SYMTAB:
					return sections[i];
			}
		
		return null;
	}

	public ELFSection getDynamicSymbolTableSection()
	{
		for(int i = 0; i < ehdr.getNumberOfSectionHeaders(); i++)
			switch((int)((IElfSection)sections[i]).getType())
			{
				case IElfSection.SHT_DYNSYM:
					return sections[i];
			}
		
		return null;
	}

	public IElfHeader getELFHeader()
	{
		return ehdr;
	}

	/**
	 * Releases the reader; the section, segment and buffer reads after this depend on it.
	 */
	public void close() throws IOException
	{
	    getReader().close();
	}

	/**
	 * Called once from the constructor right after the header is wrapped.
	 */
	protected abstract void checkSupported(IElfHeader header, File file) throws ImageReaderException;

	/**
	 * Wraps a slice of the reader's whole-file buffer that starts at the given file position and
	 * has the given size.
	 */
	public IELFBuffer getBuffer(long position, long size) throws IOException
	{
		return new ELFBuffer(getReader().getBuffer().createSubBuffer(position, size));
	}

    public IELFSymbolRelocator getSymbolRelocator()
    {
        return symbolRelocator;
    }
    
    @Nonnull
    public abstract IElfRelocator getRelocator();

    public static interface ElfSymbolProcessor
    {
        public void processElfSymbol(InternalELFSymbol sym, ELFSymbolTable table) throws DebugException;
        public void completedSymbols(IConnection conn) throws DebugException;
    }

    public ElfFileReader getReader()
    {
        return reader;
    }

    /**
     * The constructor calls this before any read, so getReader is set for the rest of
     * construction.
     */
    public void setReader(ElfFileReader reader)
    {
        this.reader = reader;
    }
}
