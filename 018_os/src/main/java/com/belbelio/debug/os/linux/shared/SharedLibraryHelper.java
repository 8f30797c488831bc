package com.belbelio.debug.os.linux.shared;

import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.image.ImageDetails;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibrary;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.linux.Messages;
import com.belbelio.debug.os.linux.symbolquery.SymbolQueryState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Helper class that provides helper functions for listing loaded shared
 * library's and related symbol information.
 *
 */
public class SharedLibraryHelper
{
	/**
	 * Key used to access a boolean value indicating whether a message should
	 * be printed to the console if a shared library cannot be found
	 */
	public static final SettingKey<IBooleanSetting> PRINT_LIBRARY_NOT_LOADED_KEY = new SettingKey<IBooleanSetting>("DS_PrintLibNotFound"); //$NON-NLS-1$

    // used to look for breakpoint conditions that might contain an address
    @SuppressWarnings("unchecked")
    static final PropertyKey<IAddress>[] CONDITIONS_WITH_ADDRESS = new PropertyKey[] {
        BreakpointConditions.DATA_ACCESS_ADDRESS,
        BreakpointConditions.DATA_READ_ADDRESS,
        BreakpointConditions.DATA_WRITE_ADDRESS,
        BreakpointConditions.HARDWARE_EXECUTION_ADDRESS,
        BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS
    };

    private final Log log = LogFactory.getLog(SharedLibraryHelper.class);

    private static SharedLibraryHelper me;

    /**
     * Returns one shared instance, created on the first call and reused afterwards.
     */
    public static SharedLibraryHelper getInstance(){
        if (me == null)
            me = new SharedLibraryHelper();
        return me;
    }

    /**
     * Load the shared library using the given file search paths.
     *
     * @param library the dynamic library instance to load
     * @param connection the connection
     * @param queryState the Linux query state for this engine
     * @param execContext the ICommander execution context state
     * @return IPathString of library name, null if not loaded
     * @throws DebugException
     */
    public IPathString loadSharedLibrary(
        IDynamicLibrary library,
        IConnection connection,
        SymbolQueryState queryState,
        IExecutionContext execContext)
        throws DebugException
    {
    	// The name is used to find the host copy, and the base address is where the library sits
    	// in target memory and becomes the load base for its symbols.
    	String libName = library.getName();
        IAddress address = library.getBaseAddress();

        try
        {
            IDynamicLibraryControl dymLibControl = connection.getDynamicLibraryControl();
            // The locate object must implement ILibraryFileLocate, or the cast throws. findFile
            // returns null when no host copy is found.
            IFileName libFile = dymLibControl.getLibraryLocate().findFile(libName);
            if (libFile == null)
            {
                // The warning setting is optional. If it is not registered or its lookup fails, no
                // warning is printed and the method still returns null.
                IBooleanSetting warn = null;
                try{
                    warn = connection.getSettingsRegistry().findSetting(PRINT_LIBRARY_NOT_LOADED_KEY);
                }catch(DebugException exception){
                    //it is optional
                }
                if(warn != null && warn.getValue(execContext))
                {
                    log.warn(Messages.UNABLE_TO_FIND_LIBRARY.format(libName));
                }

                return null;
            }

            log.info(Messages.LOADING_LIBRARY_SYMBOLS.format(libName));

            ProgressJob job = new ProgressJob(connection, Messages.LOADING_LIBRARY_SYMBOLS.format(libName));
            // Four units of work: one before loading, one for the sub-monitor given to loadImage,
            // and one after the memory check. job.done() closes out whatever remains.
            job.start(4);

            try
            {
                job.increment(1);

                // Only symbols are loaded, appended to those already present and relocated to the
                // library base. Target code and registers are left alone, and breakpoints are
                // re-resolved against the new symbols.
                ImageProperties properties = new ImageProperties();
                properties.setProperty(ImageProperties.LOAD_SYMBOLS, true);
                properties.setProperty(ImageProperties.LOAD_SET_REGS, false);
                properties.setProperty(ImageProperties.LOAD_CODE, false);
                properties.setProperty(ImageProperties.LOAD_APPEND, true);
                properties.setProperty(ImageProperties.BASE_ADDRESS, address);
                properties.setProperty(ImageProperties.DEMAND_LOAD, true);
                properties.setProperty(ImageProperties.RE_RESOLVE_BREAKPOINTS, true);

                File file = new File(libFile.getLocalPathName().toString());
                ImageDetails imageDetails = connection.getImageControl().loadImage(execContext, job.newSubMonitor(1), file, properties);

                // Record that we have loaded a new image
                queryState.imageLoaded(imageDetails.getImageSymbol());

                // Opened at the runtime base address only for the memory check below. The finally
                // block closes it on every path.
                IElfFile elfFile = null;

                try
                {
                    elfFile = connection.getImageControl().openElfFile(file, address, null);
                    IAddress zeroAddress = connection.getAddressFactory().getZeroAddress(address.getAddressSpace());

					// check that the library base address matches the elf file base
                	// address if it has one

    				if (!imageDetails.getImageSymbol().hasBuildId())
    				{
    					// Only images without a build ID are compared against target memory.
    					SharedLibraryControl.checkFileImageMatchesMemoryImage(connection, execContext, elfFile, zeroAddress, file);
                	}
    				job.increment(1);

                    List<IAddressRange> ranges;
                    // A library with no ranges is still marked loaded, with an empty list. Later
                    // address-based breakpoint removal then matches nothing for it.
                    if (imageDetails.getImageSymbol().hasRanges())
                    {
                    	ranges = imageDetails.getImageSymbol().getRanges();
                    }
                    else
                    {
                    	ranges = Collections.emptyList();
                    }
                    library.setLoaded(ranges);
                    library.setLocalPathName(libFile.getLocalPathName());

                    elfFile.close();

                    log.debug("Shared library loaded:" + libFile.getLocalPathName());
                }
	            finally
	            {
	            	if (elfFile != null)
	                {
	                	try
	                	{
		            		elfFile.close();
		            	}
		            	catch (IOException ioe)
		            	{
		            		// Ignore
		            	}
	                }
            	}
            }
            finally
            {
		        // Runs even when loading throws, so the progress job always finishes.
		        job.done();
            }

            // Returns the host path; null comes only from the not-found branch above.
            return libFile.getLocalPathName();
        }
        catch (IOException exception)
        {
            // Both IOException and DebugException are rewrapped as a DebugException naming the
            // library, so callers handle one failure type.
            throw new DebugException(Messages.UNABLE_TO_LOAD_LIBRARY.format(libName), exception);
        }
        catch (DebugException exception)
        {
            throw new DebugException(Messages.UNABLE_TO_LOAD_LIBRARY.format(libName), exception);
        }
    }

    /**
     * Check to see if the shared library can be found on the host.
     * @param library the dynamic library instance to load
     * @param connection the connection
     * @return True only if the library has been found on the host.
     * @throws DebugException
     */
    public  boolean locateSharedLibrary(
            IDynamicLibrary library,
            IConnection connection)
            throws FeatureNotSupportedException,
                    DebugException
    {
        // This only records the host path. No symbols are loaded and the library's loaded state is
        // not changed.
        String libName = library.getName();


        IDynamicLibraryControl dymLibControl = connection.getDynamicLibraryControl();
        IFileName libFile = dymLibControl.getLibraryLocate().findFile(libName);
        if (libFile != null)
        {
            library.setLocalPathName(libFile.getLocalPathName());
            return true;
        }
        return false;
    }


    /**
     * Unloads a shared library from the symbol table
     *
     * @param library the dynamic library instance to unload
     * @param connection the connection
     * @param execContext the ICommander execution context state
     */
    public void unloadSharedLibrary(IDynamicLibrary library, IConnection connection, IExecutionContext execContext)
    {
    	// Never throws. Any DebugException is logged as a warning, and the steps after the failing
    	// one, including setUnloaded, are skipped.
    	String libName = library.getName();
		try
		{
			IDynamicLibraryControl dymLibControl = connection.getDynamicLibraryControl();
			IFileName libFile = dymLibControl.getLibraryLocate().findFile(libName);
			// Breakpoints are cleared using the ranges recorded at load time, so this runs before
			// the library is marked unloaded.
			if (library.isLoaded())
			{
				// Remove user breakpoints first.  Then the actual breakpoints.
				List<IAddressRange> ranges = library.getRanges();
				// remove any user breakpoints that were inside range
				removeUserBps(connection, execContext, ranges, true);
				// now remove any internal breakpoints inside the range
				removeBps(connection, execContext, ranges, true);
			}
			// Symbols are unloaded only when a host copy is still found and its path matches an
			// image symbol. Otherwise only the library state is reset.
			if (libFile != null)
			{
				IImageSymbol imageSymbol = findImageSymbol(connection, libFile.getLocalPathName());
	            if (imageSymbol != null)
	            {
	            	ProgressJob monitor  = new ProgressJob(connection, Messages.UNLOADING_LIBRARY_SYMBOLS.format(libName));
	            	// The name is read before unloadImage so it is still at hand for
	            	// removeRegisteredImageInfo.
	            	String name = imageSymbol.getName();
	            	connection.getImageControl().unloadImage(execContext, monitor, imageSymbol, true);
	            	connection.getImageControl().removeRegisteredImageInfo(name);
	            }
			}
			library.setUnloaded();

			if (log.isDebugEnabled())
			{
				if (libFile == null)
				{
					log.debug("Shared library unloaded:  locally unresolved");
				}
				else
                {
                    log.debug("Shared library unloaded:  " + libFile.getLocalPathName());
                }
			}
		}
		catch (DebugException e)
		{
			log.warn(Messages.UNABLE_TO_LOAD_LIBRARY.format(libName), e);
		}
    }

    /**
     * Find entry in symbol table for library with given name (fullPath)
     * @param connection the connection
     * @param name file name of library
     * @return IImageSymbol
     * @throws DebugException
     */
    public IImageSymbol findImageSymbol(IConnection connection, IPathString name)
    throws DebugException
    {
        // The filter accepts only image symbols but descends into every child, so images at any
        // depth below the root are candidates.
        ISymbolFilter filter = new ISymbolFilter()
        {
        	public boolean returnSymbol(ISymbol symbol)throws DebugException
        	{
        		// See if this symbol is an image symbol (kind 2)
            	if (symbol.getKind() == SymbolKinds.IMAGE)
            	{
            		return true;
            	}
            	else
            	{
	            	return false;
	            }
            }

            public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
			{
				return symbol.findChildSymbols(null);
			}
        };

        // Search all image symbols below the root symbol
        List<ISymbol> ret = connection.getSymbolController().getSymbolTable().getRootSymbol().findChildSymbols(filter);
        // Matching uses equality of the full path built from the symbol name. The first match
        // wins, and null means no image has that path.
        for (ISymbol symbol : ret)
        {
        	IPathString local = new PathString(symbol.getName());
        	if (local.equals(name))
        	{
        		return symbol.asImageSymbol();
        	}
        }

        return null;
    }


    /**
     * Unload any library that is in the symbol table. This is so that when
     * the engine or connection is re-used, it doesn't think it has these libraries
     * already loaded.
     * @param connection the connection
     * @param execContext the ICommander execution context state
     * @throws DebugException
     */
    public void unloadAllLibrarys(IConnection connection, IExecutionContext execContext)
    throws FeatureNotSupportedException,
    DebugException
    {
        IDynamicLibraryControl dymLibControl = connection.getDynamicLibraryControl();

    	// unloadSharedLibrary logs instead of throwing, so one failing library does not stop the
    	// others from being unloaded.
    	for (IDynamicLibrary lib : dymLibControl.listObjects())
    	{
    		unloadSharedLibrary(lib, connection, execContext);
    	}
    }

    /**
     * Remove any user breakpoints that are associated with this address.
     * @param connection the connection
     * @param execContext the ICommander execution context state
     * @param ranges the address ranges to check against
     * @param removeIn is true if we will remove breakpoints that are inside the range, false if remove those outside of range.
     * @throws DebugException
    */
    public void removeUserBps(IConnection connection,
                              IExecutionContext execContext,
                              List<IAddressRange> ranges,
                              boolean removeIn)
    throws DebugException
   {
	   	IUserBreakpointControl ubc = connection.getUserBreakpointControl();

	   	// first collect all breakpoints to remove
	   	Set<IUserBreakpoint> toReResolve = new HashSet<IUserBreakpoint>();
	   	// A user breakpoint is picked on its first matching underlying address, and the labelled
	   	// continue skips its remaining addresses. The set also prevents duplicates. Changes are
	   	// deferred until the scan ends so the listed breakpoints are not modified while being
	   	// walked.
	   	Loop:
	   	for (IUserBreakpoint ub : ubc.listUserBreakpoints())
	   	{
	   		for (IUserAddressBreakpoint bp : ub.listUnderlyingBreakpoints())
			{
	   			// Removing those inside the range
				if (removeIn && inRanges(bp.getAddress(), ranges))
				{
					toReResolve.add(ub);
					continue Loop;
				}
				// Removing those outside of the range
				else if (!removeIn && !inRanges(bp.getAddress(), ranges))
				{
	   				toReResolve.add(ub);
					continue Loop;
				}
			}
	   	}

	   // Now remove the breakpoints, these may be resolvable later
	   // when shared lib's change.
	   for (IUserBreakpoint ub : toReResolve)
	   {
           // Breakpoints set on a raw address are deleted. Every other location kind is
           // re-resolved against the current symbol context.
           if (ub.getBreakLocation().getBreakLocationKind() == IUserBreakpointLocation.UserBreakpointLocationKind.RAW_ADDRESS)
           {
        	   Integer breakNum = ub.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
        	   // The message shows the ID property less one, so an ID of 3 is reported as 2.
        	   log.info(Messages.DELETING_BREAKPOINT_NUMBER.format(breakNum - 1));

        	   ubc.deleteUserBreakpoint(ub, execContext);
           }
           else
           {
        	   // Try to re-resolve the breakpoint
		   	   try
			   {
				   ubc.resolveUserBreakpoint(execContext, ub, connection.getSymbolContext(execContext));
			   }
			   catch (BreakpointResolutionException e)
			   {
			       // if re-resolution fails leave breakpoint as is
			   }
           }
	   }
   }

    /**
     * Remove any internal breakpoints that we have loaded
     * @param connection the connection
     * @param execContext the ICommander execution context state
     * @param ranges the address ranges to check against
     * @param  deleteIn is true if we will delete breakpoints that are in range, otherwise delete those that are outside of range.
     * @throws DebugException
     */
    public void removeBps(IConnection connection,
                          IExecutionContext execContext,
                          List<IAddressRange> ranges,
                          boolean deleteIn)
    throws DebugException
    {
   	   IBreakpointControl bc = connection.getBreakpointControl();
   	   List<IBreakpoint> toRemove = new ArrayList<IBreakpoint>();

   	   // Breakpoints with no address condition are never removed. Deletion waits until the scan
   	   // ends so the listed breakpoints are not changed during it.
   	   for (IBreakpoint bp : bc.listBreakpoints())
   	   {
   		   IAddress bpAddr = getAddress(bp);
   		   if (bpAddr == null) continue;

   		   // Deleting those within the range
   		   if (deleteIn && inRanges(bpAddr, ranges))
   		   {
   			   toRemove.add(bp);
   		   }
   		   // Deleting those outside of the range
   		   else if (!deleteIn && !inRanges(bpAddr, ranges))
   		   {
   			   toRemove.add(bp);
   		   }
   		}

        for (IBreakpoint bp : toRemove)
        {
     	   bc.deleteBreakpoint(bp, execContext);
     	   if (log.isDebugEnabled()) log.debug("Deleted internal breakpoint");
        }
    }

    /**
     * An empty range list always gives false. Removing inside no ranges then removes nothing,
     * while removing outside them removes every breakpoint that has an address.
     */
    private boolean inRanges(IAddress addr, List<IAddressRange> ranges)
    throws DebugException
    {
    	for (IAddressRange range : ranges)
		{
			if (range.contains(addr))
			{
				return true;
			}
		}

    	return false;
    }
    /**
     * Resolve and return the address of this breakpoint if we can. We look through the list of
     * conditions in CONDITIONS_WITH_ADDRESS and if we find a condition of that type, we resolve
     * it to get an address.
     *
     * @param bp the breakpoint
     * @return IAddress of breakpoint
     * @throws DebugException
     */
    private IAddress getAddress(IBreakpoint bp)
    throws DebugException
    {
        // Conditions are tried in array order and the first one present supplies the address. Any
        // later address condition on the same breakpoint is not considered.
        for (PropertyKey<IAddress> c : CONDITIONS_WITH_ADDRESS)
        {
            IBreakpointCondition<IAddress> condition = bp.findSelectedCondition(c);
            if (condition != null)
            {
                return condition.getValue();
            }
        }

        return null;
    }

    /**
     * Helper method that checks if a program is an ARM DWARF image
     *
     * @param connection the connection
     * @param program The file path to check to see if it's an ARM image (executable or shared library)
     * @return TRUE the passed in file is an ARM image
     */
    static boolean isARMImage(IConnection connection, File program)
    {
        // Gives true exactly when the file opens as an ELF file. A missing or unreadable file
        // gives false, and no other property of the image is checked.
        IElfFile elfFile = null;
        boolean result = false;

        try
        {
            // Opened with no base address, only to test that it can be read.
            elfFile = connection.getImageControl().openElfFile(program, null, null);

            result = true;
        }
        catch (DebugException de)
        {
            result = false;
        }
        catch (IOException e)
        {
        	// no point in logging - this can happen during symbol query and is a valid state
        	result = false;
        }
        finally
        {
            if (elfFile != null)
            {
                try
                {
                    elfFile.close();
                }
                catch (IOException ioe)
                {
                    // Ignore
                }
            }
        }

        return result;
    }
}
