/*
 * Exposes image and symbol management to the Jython debugger API for one execution context. It can
 * load an image or its symbols from a file at a parsed base offset, append and unload symbols, and
 * read or replace the shared-library search path, the source search directories and the source
 * path substitutions. Every operation goes through getConnection() and the executionContext
 * inherited from PerExecutionContext, so the service acts on that connection's state and keeps
 * none of its own. Each setter removes the current entries before adding the new ones, so a call
 * replaces the list rather than extending it. Instances are only handed out by create, wrapped in
 * a proxy.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.engine.files.PathStringContainer;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.image.IExecSection;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.ImageDetails;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;
import com.belbelio.debug.interpreters.commands.InterpreterImageControl;
import com.belbelio.debug.interpreters.commands.SymbolAppender;
import com.belbelio.debug.interpreters.commands.SymbolUnloader;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Platform;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

public class ImageService extends PerExecutionContext implements IImageService
{
	private ImageService(ExecutionContext executionContextObject)
	{
		super(executionContextObject);
	}

	/**
	 * The constructor is private, so callers receive a java.lang.reflect.Proxy that implements
	 * only IImageService. Each interface call goes to an EngineTaskSubmitter invocation handler
	 * that wraps the real service, rather than reaching the service directly. The proxy class is
	 * defined in Debugger's class loader.
	 */
	static IImageService create(ExecutionContext executionContextObject)
	{
		IImageService service = new ImageService(executionContextObject);
		
		service = (IImageService) Proxy.newProxyInstance(Debugger.class.getClassLoader(), 
				new Class[] {IImageService.class}, new EngineTaskSubmitter(service));
		
		return service;
	}

	public String[] getSoLibSearchPath() throws DebugException
	{
		List<String> res = new LinkedList<String>();
		ILibraryFileLocate libraryLocate = getConnection().getDynamicLibraryControl().getLibraryLocate();
		
		for (IPathStringContainer p : libraryLocate.listSearchDirectories())
		{
			res.add(p.toOriginalString());
		}
		
		return res.toArray(new String[0]);
	}

	public String[] getSourceSearchDirectories() throws DebugException
	{ 
		List<String> res = new LinkedList<String>();
		for (IPathStringContainer p : getConnection().getSymbolController().getSourceLocate().listSearchDirectories())
		{
			res.add(p.toOriginalString());
		}
		
		return res.toArray(new String[0]);
	}

	public String[] getSubstitutePaths() throws DebugException
	{
		List<String> res = new LinkedList<String>(); 
		for (Tuple<IPathStringContainer, IPathStringContainer> mapping : getConnection().getSymbolController().getSourceLocate().listDirectoryMapping())
		{
			// Each mapping is written as source, then Platform.PS, then destination. This is the
			// same single-separator form that setSubstitutePaths validates and splits, so this
			// getter's output can be passed back to the setter.
			res.add(mapping.ta.toOriginalString() + Platform.PS + mapping.tb.toOriginalString());
		}
		return res.toArray(new String[0]);
	}

	public String loadImage(String fileName, Object baseAddress) throws DebugException
	{
		// The base address is parsed as an offset through parseAddressOffset, not as an absolute
		// address.
		return loadImage(fileName, parseAddressOffset(baseAddress));
	}
	
	private String loadImage(String fileName, IAddress addr) throws DebugException
	{
		// Builds a readable report from the returned ImageDetails; when the image control returns
		// null details, the result is an empty string.
		StringBuilder res = new StringBuilder();
		
		File file = parseFileAndExistsAndCanRead(fileName);
		
		ImageDetails details = null;
		TupleList<String, String> info = new TupleList<String, String>();
		info.add(new Tuple<String, String>(fileName, addr.toString()));
		details = InterpreterImageControl.getImageControl(getConnection()).loadImage(executionContext, new NullProgressMonitor(), file, addr, null);
		
		if (details != null)
		{
			if (details.getSections() != null)
			{
				for (IExecSection section : details.getSections())
				{
					IAddressRange sectionRange = section.getAddressRange(); 
					IAddress start = sectionRange.getStart();
					IAddress end = sectionRange.getEnd();
					
					// Sections without an end address are left out of the report. For each other
					// section, the size is end.offsetFrom(start) printed in hex, one line per
					// section ending in Platform.LS.
					if (end != null)
					{	
						long size = end.offsetFrom(start);
						String sizeString = HexNumberHelper.longToHexString(size);
						
						res.append(Messages.LOADED_IMAGE_SECTION.format(section.getName(), start, end, sizeString) + Platform.LS);
					}
				}
			}
			
			// The entry-point line comes after all section lines and is written only when the
			// image reports an entry point.
			if (details.getEntryPoint() != null)
			{
				res.append(Messages.IMAGE_START_ADDRESS.format(details.getEntryPoint()) + Platform.LS);
			}
		}
		
		return res.toString();
	}

	public void loadSymbols(String fileName, Object baseAddress) throws DebugException
	{
		loadSymbols(fileName, parseAddressOffset(baseAddress));
	}
	
	private void loadSymbols(String fileName, IAddress addr) throws DebugException
	{
		File file = parseFileAndExistsAndCanRead(fileName);
		IImageSymbol image = null;
			
		TupleList<String, String> info = new TupleList<String, String>();
		info.add(new Tuple<String, String>(fileName, addr.toString()));
		List<IImageSectionRelocInformation> imageSectionInformation = null;
		
		// Search prefixes and cached regions are cleared before loading, so prefixes from an
		// earlier loadSymbols call do not survive. The only prefix added afterwards is this file's
		// parent directory.
		getConnection().getSymbolController().getSourceLocate().clearSearchPrefixes();
		getConnection().getImageControl().deleteAllCachedRegions();
		
		image = InterpreterImageControl.getImageControl(getConnection()).loadSymbols(executionContext, new NullProgressMonitor(), file, addr, true, false, imageSectionInformation);
		
		// Only connections with shared-object support are told about the image. The base passed on
		// is the image's own base address when it has one, otherwise the zero address of the
		// context's execution address space.
		if (getConnection().getCapabilities().checkIf(ConnectionCapabilities.HAS_SHARED_OBJECTS))
		{
			IAddress baseAddr;
			IAddressSpace addressSpace =  getConnection().getExecutionState().getExecutionAddressSpace(executionContext);
			
			if (image != null && image.hasBaseAddress())
			{
				baseAddr = image.getBaseAddress();
			}
			else
			{
				baseAddr = getConnection().getAddressFactory().getZeroAddress(addressSpace);
			}
			
			getConnection().getDynamicLibraryControl().imageLoaded(executionContext, file, baseAddr);
		}

		getConnection().getSymbolController().getSourceLocate().addSearchPrefix(file.getParentFile());	
	}

	public void addSymbols(String fileName, Object baseAddress) throws DebugException
	{
		File image = parseFileAndExistsAndCanRead(fileName);
		IAddress offset = parseAddressOffset(baseAddress);	
		SymbolAppender appender = new SymbolAppender(getConnection(), executionContext);
		
		// If the result has errors, only the first error's message goes into the thrown exception;
		// any further errors are not reported.
		ICommandResult result = appender.appendSymbols(image, offset, null, true, new NullProgressMonitor());
		
		if (result.hasErrors())
		{
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
					result.getErrors().get(0).getMessage());
		}
	}

	public void resolveSharedLibraries() throws DebugException
	{
		throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
				Messages.METHOD_NOT_IMPLEMENTED.format("resolveSharedLibraries", ImageService.class.getCanonicalName()));

	}

	public void setSoLibSearchPath(String[] paths) throws DebugException
	{
		ILibraryFileLocate libraryLocate = getConnection().getDynamicLibraryControl().getLibraryLocate();
		
		// The list is fetched again on every pass and its first entry removed. This empties it
		// without removing from a collection that is being iterated, whether the returned list is
		// a copy or a live view. An empty paths array leaves no search directories at all.
		while (!libraryLocate.listSearchDirectories().isEmpty())
		{
			IPathStringContainer p = libraryLocate.listSearchDirectories().get(0);
			libraryLocate.removeSearchDirectory(p);
		}

		for (String dir : paths)
		{
			libraryLocate.addSearchDirectory(new PathStringContainer(dir));
		}
	}

	public void setSourceSearchDirectories(String[] directories) throws DebugException
	{
		ISourceFileLocate sourceLocate = getConnection().getSymbolController().getSourceLocate();
		
		// Uses the same clear-then-add scheme as setSoLibSearchPath: every existing directory is
		// removed first, then the given ones are added in array order.
		while (!sourceLocate.listSearchDirectories().isEmpty())
		{
			IPathStringContainer p = sourceLocate.listSearchDirectories().get(0);
			sourceLocate.removeSearchDirectory(p);
		}

		for (String dir : directories)
		{
			sourceLocate.addSearchDirectory(new PathStringContainer(dir));
		}
	}

	public void setSubstitutePaths(String[] paths) throws DebugException
	{
		String ps = Platform.PS;
		// Matches exactly one separator with a non-empty run of non-separator characters on each
		// side, for example "a" + PS + "b". A second separator or an empty side fails the match.
		String pattern = "[^" + ps + "]+" + ps + "[^" + ps + "]+";
		
		// Every entry is validated before any mapping is removed, so one malformed entry throws
		// and leaves the current mappings unchanged.
		for (String path : paths)
		{
			if (!path.matches(pattern))
			{
				throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
						Messages.BAD_PATH_SUBST_FORMAT);
			}
		}

		ISourceFileLocate sourceLocate = getConnection().getSymbolController().getSourceLocate();
		
		while (!sourceLocate.listDirectoryMapping().isEmpty())
		{
			Tuple<IPathStringContainer, IPathStringContainer> mapping = sourceLocate.listDirectoryMapping().get(0);
			sourceLocate.removeDirectoryMapping(mapping.ta, mapping.tb);
		}
		
		for (String path : paths)
		{
			// Validation guarantees the split yields exactly two parts. They are added in the same
			// order that getSubstitutePaths prints them.
			String[] parts = path.split(Platform.PS);
			sourceLocate.addDirectoryMapping(new PathStringContainer(parts[0]), new PathStringContainer(parts[1]));
		}
	}

	public void unloadAllSymbols() throws DebugException
	{
		SymbolUnloader.unloadAllSymbols(getConnection(), executionContext);
	}

	public void unloadSymbols(String filePath) throws DebugException
	{
		// The path is normalised by building a PathStringContainer from another container's
		// getPathString before lookup. A false result from SymbolUnloader becomes an exception
		// that quotes the caller's original filePath.
		PathStringContainer imagePath = new PathStringContainer(new PathStringContainer(filePath).getPathString());
		boolean found = false;
		IUpdatableProgressMonitor monitor = new NullProgressMonitor();
		
		found = SymbolUnloader.unloadSymbols(getConnection(), executionContext, monitor, imagePath);
		
		if (!found)
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.UNABLE_TO_FIND_IMAGE.format(filePath));
	}

}
