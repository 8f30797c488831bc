package com.belbelio.debug.os.linuxkernel.modules;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolProcessor;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolTable;
import com.belbelio.debug.core.interfaces.image.elf.IInternalElfSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.linuxkernel.Messages;
import com.belbelio.imagereaders.elf.Elf_Ehdr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for accessing/identifying kernel modules.
 */
public class LinuxKernelModuleHelper
{
	/**
	 * Name of the ELF section that holds the module's copy of struct module; getModuleName reads
	 * the module name from it.
	 */
	private static final String MODULE_INFO_STRUCT = ".gnu.linkonce.this_module"; //$NON-NLS-1$
	
	
	/**
	 * Detect an ELF module file from the kernel.
	 * 
	 * @param path The path to the file
	 * @return True if a kernel module. The answer is based on a
	 * 				heuristic and may be approximate.
	 */
	public static boolean isOSModule(IPathString path, IImageControl imageControl)
	{
		// Stays null until the file opens, so the finally block only closes a file that was
		// actually opened.
		IElfFile elfFile = null;
		try {
			// Currently we based this filter on a heuristic, by parsing
			// __mod_ symbols. This will return most modules.
			final List<String> syms = new ArrayList<String>();
			
			elfFile = imageControl.openElfFile( new File( path.toString() ), null, null );
			
			IElfSection symbolSection = elfFile.getSymbolTableSection();
			
			// Only relocatable objects (ET_REL) can be modules
			if ( elfFile.getELFHeader().getType() != Elf_Ehdr.ET_REL ) {
				// Non-relocatable files are rejected before their symbols are scanned.
				return false;
			}
			
			// Collects every symbol whose name starts with "__mod_" or "__module_". The list is
			// final so this anonymous processor can add to it.
			IElfSymbolProcessor elfSymProc = new IElfSymbolProcessor() {
				public void processElfSymbol(IInternalElfSymbol elfSymbol,
						IElfSymbolTable table) throws DebugException {
					String name = table.getSymbolName( elfSymbol );
					if ( name.startsWith( "__mod_" ) || name.startsWith( "__module_" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
						syms.add( name );
					}
				}
				public void completedSymbols(IConnection connection)
				throws DebugException { }
			};
			elfFile.processSymTab( symbolSection, elfSymProc );
			
			// A single matching symbol is enough. A module with none of these symbols reports
			// false.
			return syms.size() > 0;
		}
		catch( IOException e ) {
			return false;
		}
		catch ( DebugException e ) {
			return false;
		}
		finally {
			if ( elfFile != null ) {
				// Errors on close are swallowed so they cannot replace the answer already
				// returned.
				try { elfFile.close(); } catch (IOException e) {}
			}
		}
	}
	
	
	/**
	 * Get the name of the module, from a .gnu.linkonce.this_module
	 * section.
	 */
	public static String getModuleName(IPathString path, IConnection connection, int nameOffset,
			IAddressSpace kernelAddressSpace) throws DebugException
	{
		// Fails before any file is opened when OS support is not active.
		if ( connection.getOSState() != OSState.ACTIVE ) {
			throw new DebugException(Messages.OS_SUPPORT_NOT_ACTIVE);
		}
		
		IElfFile elfFile = null;
		
		try {
			IImageControl imageControl = connection.getImageControl();
			
			elfFile = imageControl.openElfFile( new File( path.toString() ), null, null );
			// Only relocatable objects (ET_REL) can be modules
			if ( elfFile.getELFHeader().getType() != Elf_Ehdr.ET_REL ) {
				return null;
			}
			
			// The first section with this name and a non-empty string at nameOffset wins. An empty
			// string moves on to later sections, and if none match the method returns null.
			for ( IElfSection section : elfFile.getSections() ) {
				if ( section.name().equals( MODULE_INFO_STRUCT ) ) {
					IELFBuffer contents = section.contents();
					
					// nameOffset is the offset of the name member within struct module, as
					// computed by getNameOffset. The string runs up to the first zero byte.
					String name = contents.getZeroTerminatedString( nameOffset );
					if ( name.length() != 0 ) {
						return name;
					}
				}
			}
		}
		catch( IOException e ) {
			// I/O failures give null, but a DebugException from the file or its sections reaches
			// the caller.
			return null;
		}
		finally {
			if ( elfFile != null ) {
				try { elfFile.close(); } catch (IOException e) {}
			}
		}
		
		return null;
	}
	
	public static int getNameOffset(IConnection connection, IExecutionContext execContext) throws DebugException
	{
		// Offset of the name member within struct module
		IExpressionEvaluator eval = ExpressionEvaluatorFactory.createExpressionEvaluator("C"); //$NON-NLS-1$
		// Takes the address of the member through a null struct pointer, which yields the member's
		// offset in the target kernel's own layout. For example, a name member placed 24 bytes
		// into struct module gives 24.
		IExpressionValue structModType = eval.evaluate( "(unsigned)(&(((struct module *)0)->name))", connection.getSymbolContext( execContext) ); //$NON-NLS-1$
		return (int)structModType.readTypedAsLong( execContext );
	}
	
}
