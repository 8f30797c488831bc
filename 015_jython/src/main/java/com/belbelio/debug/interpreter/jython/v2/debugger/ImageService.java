/*
 * Exposes image and symbol management for one execution context to the interpreter by turning file
 * names and loosely typed base-address objects into File and IAddress values and handing them to
 * the connection's image, symbol, source-locate and dynamic-library controls. Callers only ever
 * receive the proxy built by create, so every interface call passes through an EngineTaskSubmitter
 * that holds the real instance. The connection and the context come from the PerExecutionContext
 * superclass. Symbol loading runs as a fixed sequence: reset search state, load, notify, then
 * re-register search state. Lookups and failures are reported as Jython interpreter exceptions.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.engine.files.PathStringContainer;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.ImageDetails;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreters.commands.InterpreterImageControl;
import com.belbelio.debug.interpreters.commands.SymbolAppender;
import com.belbelio.debug.interpreters.commands.SymbolUnloader;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

public class ImageService extends PerExecutionContext implements IImageService {

	private ImageService(ExecutionContext executionContextObject) {
		super(executionContextObject);
	}
	
	
	/**
	 * The constructor is private, so this factory is the only way to obtain an instance. The
	 * returned proxy implements only IImageService and routes each method call to the
	 * EngineTaskSubmitter wrapping the new instance, so callers never see the ImageService object
	 * itself.
	 */
	static IImageService create(ExecutionContext executionContextObject) {
		ImageService is = new ImageService(executionContextObject);		
		return (IImageService) Proxy.newProxyInstance(Debugger.class.getClassLoader(),
				new Class[] { IImageService.class }, new EngineTaskSubmitter(is));
	}

	/**
	 * Copies the library locator's search directories in their listed order, using each
	 * container's original string form. If no directories are registered, the result is a
	 * zero-length array rather than null.
	 */
	public String[] getSoLibSearchPath() throws DebugException {
		List<String> res = new LinkedList<String>();
		ILibraryFileLocate libraryLocate = getConnection().getDynamicLibraryControl().getLibraryLocate();
		for (IPathStringContainer p : libraryLocate.listSearchDirectories() ) {
			res.add( p.toOriginalString());
		}
		return res.toArray(new String[0]);
	}

	/**
	 * The base address arrives as an untyped interpreter value and is converted with
	 * parseAddressOffset, the same conversion loadSymbols and addSymbols use for their
	 * base-address argument.
	 */
	public ImageDetails loadImage(String fileName, Object baseAddress) throws DebugException {
		return loadImage(fileName, parseAddressOffset(baseAddress));
	}
	
	private ImageDetails loadImage(String fileName, IAddress addr) throws DebugException {
		File file = parseFileAndExistsAndCanRead(fileName);
		ImageDetails details = null;
		TupleList<String, String> info = new TupleList<String, String>();
		info.add(new Tuple<String, String>(fileName,  addr.toString()));


		// Uses the shared interpreter image control with a no-op progress monitor, so the caller
		// gets no progress updates and the returned ImageDetails comes straight from that control.
		details = InterpreterImageControl.getImageControl(getConnection()).loadImage(executionContext,
					new NullProgressMonitor(),
					file,
					addr,
					null);		

		return details;
	}

	public Object[] listImages() throws DebugException {
		return InterpreterImageControl.getImageControl(getConnection()).getImages().toArray(new Object[0]);
	}

	public void loadSymbols(String fileName, Object baseAddress) throws DebugException {
		loadSymbols(fileName, parseAddressOffset(baseAddress));
	}
	
	/**
	 * The steps run in a fixed order: clear the source search prefixes, drop cached image regions,
	 * load symbols, notify dynamic-library tracking when shared objects are supported, and only
	 * then re-add this file's directory as a search prefix. The previous prefixes are therefore
	 * replaced, not merged.
	 */
	private void loadSymbols(String fileName, IAddress addr) throws DebugException {

		File file = parseFileAndExistsAndCanRead(fileName);
		IImageSymbol image = null;
		
		TupleList<String, String> info = new TupleList<String, String>();
		info.add(new Tuple<String, String>(fileName,  addr.toString() ));
		
		List<IImageSectionRelocInformation> imageSectionInformation = null;
		// Clearing happens before the load, so any prefix registered by an earlier loadSymbols
		// call is gone from the moment loading starts.
		getConnection().getSymbolController().getSourceLocate().clearSearchPrefixes();
		
		// Delete existing cached image regions in the memory manager
		// to force update of all image regions
		getConnection().getImageControl().deleteAllCachedRegions();
		
		image = InterpreterImageControl.getImageControl(getConnection()).loadSymbols(executionContext, new NullProgressMonitor(), 
				file, addr, true, false, imageSectionInformation );
	
			
		// Library tracking is only told about the image when the connection reports
		// HAS_SHARED_OBJECTS. If no symbol object came back, or it has no base address, the zero
		// address of the context's execution address space is reported instead.
		if (getConnection().getCapabilities().checkIf(ConnectionCapabilities.HAS_SHARED_OBJECTS)) {
			IAddressSpace addressSpace = getConnection().getExecutionState().getExecutionAddressSpace(executionContext);
			IAddress baseAddr;
			if ((image != null) && image.hasBaseAddress())
			{
				baseAddr = image.getBaseAddress();
			}
			else
			{
				baseAddr = getConnection().getAddressFactory().getZeroAddress(addressSpace);
			}
			getConnection().getDynamicLibraryControl().imageLoaded(executionContext, file, baseAddr);
		}
		// The image file's parent directory becomes the new source search prefix, so source
		// lookups resolve relative to where the loaded file lives.
		getConnection().getSymbolController().getSourceLocate().addSearchPrefix(file.getParentFile());
	
	}
	
	/**
	 * Appends symbols without the prefix reset that loadSymbols performs. It then returns the
	 * image entry whose stored file path equals image.getPath() exactly as a string, so a relative
	 * name matches only if the image list holds the same relative form.
	 */
	public IImageInformation addSymbols(String fileName, Object baseAddress) throws DebugException {
		File image = parseFileAndExistsAndCanRead(fileName);
		IAddress offset = parseAddressOffset(baseAddress);
		SymbolAppender appender = new SymbolAppender(getConnection(), executionContext);
		ICommandResult result = appender.appendSymbols(image, offset, null, true, new NullProgressMonitor());
		
		// Only the first error's message is carried into the interpreter exception; any further
		// errors in the result are dropped.
		if (result.hasErrors()) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(result.getErrors().get(0).getMessage());
		}
		List<IImageInformation> info = InterpreterImageControl.getImageControl(getConnection()).getImages();
		for (IImageInformation i : info) {
			if (i.getFilePath().equals(image.getPath())) {
				return i;
			}
		}
		// This is reached when the append reported no errors but no listed image has a matching
		// path.
		throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.NO_INTERNAL_EXCEPTION_SET);
		
	}

	/**
	 * Every call throws a not-implemented interpreter exception naming this method and class.
	 */
	public void resolveSharedLibraries() throws DebugException {
		throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
				com.belbelio.debug.interpreter.jython.Messages.METHOD_NOT_IMPLEMENTED.format("resolveSharedLibraries", ImageService.class.getCanonicalName())
				);
		
	}

	/**
	 * Replaces the whole search list. An empty array leaves it empty, and a null array throws a
	 * NullPointerException in the for-each only after the list has already been cleared.
	 */
	public void setSoLibSearchPath(String[] paths) throws DebugException {
		
		ILibraryFileLocate libraryLocate = getConnection().getDynamicLibraryControl().getLibraryLocate();
		// Re-fetching the list on each pass and removing its head avoids iterating over a
		// collection while it is being modified.
		while (!libraryLocate.listSearchDirectories().isEmpty()){
			IPathStringContainer p = libraryLocate.listSearchDirectories().get( 0 );
			libraryLocate.removeSearchDirectory( p );
		}
		for (String dir : paths) {
			libraryLocate.addSearchDirectory( new PathStringContainer( dir ) );
		}
		
	}

	public void unloadAllSymbols() throws DebugException {
		SymbolUnloader.unloadAllSymbols(getConnection(), executionContext);
	}

	public void unloadSymbols(String filePath) throws DebugException {
		
		// The lookup key is the path string of a container built from filePath, wrapped again so
		// it has the same PathStringContainer type the unloader expects.
		PathStringContainer imagePath = new PathStringContainer(new PathStringContainer(filePath).getPathString());
		boolean found = false;
	
		IUpdatableProgressMonitor monitor = new NullProgressMonitor();
		
		found = SymbolUnloader.unloadSymbols(getConnection(), executionContext, monitor, imagePath);
	
		// A false return means no loaded image matched that path, and the message quotes the
		// caller's original filePath.
		if (!found) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
					com.belbelio.debug.interpreter.jython.Messages.UNABLE_TO_FIND_IMAGE.format(filePath)
					);
		}
		
	}

	public void reloadSymbols(String fileName) throws DebugException {
		File file = parseFileAndExistsAndCanRead(fileName);
				
		InterpreterImageControl.getImageControl(getConnection()).reloadSymbols(executionContext,
				new NullProgressMonitor(),
				file);	
		
	}
}
