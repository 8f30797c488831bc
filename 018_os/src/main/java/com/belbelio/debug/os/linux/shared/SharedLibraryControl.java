/*
 * Tracks the shared libraries loaded into a Linux target process and keeps that list in step with
 * the target through one internal breakpoint that the debugger uses to notice library changes.
 * imageLoaded is the entry point. It opens the main ELF image and, unless the target is running,
 * checks its code against target memory. It then either reads the dynamic section from target
 * memory to find the loader's debug structure, or, for images without one, searches the static
 * symbol table for a linker state function. setLibraryList compares a freshly read library list
 * against loadedLibraries by name, loads, locates or unloads symbols through SharedLibraryHelper,
 * and sends events for each change. connect creates the stop filter and exit observer, and
 * disconnect removes the breakpoint before unregistering them.
 */
package com.belbelio.debug.os.linux.shared;

import com.belbelio.debug.core.engine.breakpoints.UserBreakpointLocation;
import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.imagereader.nelf.ELFDynamicAddressSymbol;
import com.belbelio.debug.core.imagereader.nelf.ELFDynamicFlagSymbol;
import com.belbelio.debug.core.imagereader.nelf.ELFDynamicSymbol;
import com.belbelio.debug.core.imagereader.nelf.ELFDynamicValueSymbol;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointProperties;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.DynamicObjectErrorEvent;
import com.belbelio.debug.core.interfaces.events.DynamicObjectLoadedEvent;
import com.belbelio.debug.core.interfaces.events.DynamicObjectUnloadedEvent;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.TargetDeviceDisconnectedEvent;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.image.elf.IElfHeader;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.core.interfaces.image.elf.IElfSegment;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolProcessor;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolTable;
import com.belbelio.debug.core.interfaces.image.elf.IInternalElfSymbol;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibrary;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;
import com.belbelio.debug.core.interfaces.target.operatingsystem.OperatingSystemException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.linux.Messages;
import com.belbelio.debug.os.linux.symbolquery.SymbolQueryState;
import com.belbelio.math.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instance state falls into three groups: the image and base given to imageLoaded, the two
 * addresses used to find the loader's debug structure, and the list of known libraries. When
 * dtDebugAddress is set, it takes precedence over rDebugStateAddress in getRDebugAddress, and the
 * target is read again on each call.
 */
public class SharedLibraryControl implements IDynamicLibraryControl
{
    /**
     * When true, every newly seen library with a nonzero base has its symbols loaded. When false,
     * only libraries that match a pending file are loaded, and the rest are just located. Defaults
     * to true.
     */
    private boolean autoLoad = true;
    
    /**
     * Libraries known from the last list sync, compared with incoming lists by name only.
     * listObjects hands out a read-only view of this same list, so the view changes when
     * setLibraryList or clearLibraries runs.
     */
    private final List<IDynamicLibrary> loadedLibraries = new ArrayList<IDynamicLibrary>();
    
    private final IConnection connection;
    private final SymbolQueryState queryState;
    
    private SharedLibraryFilter sharedLibraryFilter;
    private SharedLibraryApplicationExitObserver sharedLibraryApplicationExitObserver; 
    
    /**
     * Target address of the dynamic-section word that holds the pointer to the loader's debug
     * structure. It is null when the image has no dynamic segment or the tag is absent. The word
     * is dereferenced again on every getRDebugAddress call rather than cached.
     */
    private IAddress dtDebugAddress;
    /**
     * Address of the loader's debug structure. It is read through dtDebugAddress when that pointer
     * is nonzero at load time, or taken from a linker state function symbol in an image without a
     * dynamic segment. It is left unchanged when the pointer read is zero.
     */
    private IAddress rDebugStateAddress;

    private final SharedLibraryLocate libraryLocate;

    private boolean stopOnDynamicLinkerBreakpoint = false;

    /**
     * Names matched against static symbol table entries by RDebugFinder. The set is static and
     * shared by all instances; each constructor adds the same four names again, which a HashSet
     * simply ignores.
     */
    private static final Set<String> linkerStateFunctions = new HashSet<String>();

    /**
     * The single internal breakpoint used to catch library changes, or null when none is
     * installed. It is replaced only through setSharedLibraryBreakpoint, which deletes the old one
     * from the target first.
     */
    private IUserBreakpoint sharedLibraryBreakpoint;
    
    /**
     * Image and base from the last imageLoaded call that did not end in an IOException.
     * reloadImage replays them, and clearNonImageBps uses the image path to find its symbol
     * ranges.
     */
    private File lastLoadedImage;

    private IAddress lastBaseAddress;

    /**
     * Set at the very start of imageLoaded, before the ELF file is opened, so reset replays the
     * last request even if that attempt failed.
     */
    private IAddress baseAddress;

    private File image;

    private static Log log = LogFactory.getLog(SharedLibraryControl.class);

    /**
     * Compared for exact equality with section flags in checkFileImageMatchesMemoryImage, so a
     * section carrying any further flag bits is not checked.
     */
    private static final int SHF_ALLOC_EXECINST = 6;
    
    /**
     * Creates the library locator from the same connection. No breakpoint, filter or observer
     * exists until connect and imageLoaded are called.
     */
    public SharedLibraryControl(IConnection connection, SymbolQueryState queryState)
            throws DebugException
    {
        this.connection = connection;
        this.queryState = queryState;
        this.libraryLocate = new SharedLibraryLocate(connection);
        
        
        // Because the set is static, a second instance adds nothing new here; the set already
        // holds these names.
        linkerStateFunctions.add("r_debug_state");
        linkerStateFunctions.add("_r_debug_state");
        linkerStateFunctions.add("dl_debug_state");
        linkerStateFunctions.add("_dl_debug_state");
    }

    public void connect() throws DebugException
    {
        // The filter and the observer are both built with this instance and kept in fields, so
        // disconnect can unregister the same objects.
        this.sharedLibraryFilter = new SharedLibraryFilter(connection, this);
        try
        {
            // A target whose run control cannot take stop filters is still accepted. Only the
            // filter registration is skipped, and the exit observer below is added regardless.
            connection.getRunControl().addStopFilter(sharedLibraryFilter, FilterPriorities.OS_ABSTRACTION);
        }
        catch (FeatureNotSupportedException fnse)
        {
            ;//Ignore
        }
        sharedLibraryApplicationExitObserver = new SharedLibraryApplicationExitObserver(this);
        connection.getEventManager().addEventObserver(TargetDeviceDisconnectedEvent.class, sharedLibraryApplicationExitObserver);
    }
    
    public void disconnect(IExecutionContext execContext) throws DebugException
    {
        // Passing null deletes the current library breakpoint from the target, and does nothing if
        // none is set.
        setSharedLibraryBreakpoint(execContext, null);
        try
        {
            connection.getRunControl().removeStopFilter(sharedLibraryFilter);
        }
        catch (FeatureNotSupportedException fnse)
        {
            ;// Ignore
        }

        connection.getEventManager().removeEventObserver(TargetDeviceDisconnectedEvent.class, 
        		sharedLibraryApplicationExitObserver);
    }

    /**
     * Drops every known library and the library breakpoint, then runs imageLoaded again with the
     * image and base last requested. That rebuilds the breakpoint and library list from target
     * memory. Nothing is replayed if imageLoaded was never called.
     */
    public void reset(IExecutionContext execContext) throws DebugException
    {
        clearLibraries(execContext);

        if (image != null)
        {
            imageLoaded(execContext, image, baseAddress);
        }
    }
    
    public boolean getAutoLoadSharedLibrary()
    {
        return autoLoad;
    }

    public void setAutoLoadSharedLibrary(boolean autoLoad)
    {
        this.autoLoad = autoLoad;
    }
    
    /**
     * Sets up library tracking for the main image at baseAddress. The breakpoint is chosen by a
     * fallback chain: the loader's debug breakpoint when the dynamic section has the debug tag and
     * its pointer is nonzero, then the init routine address, then _start, then main. Each later
     * step runs only while no breakpoint exists. A DebugException raised during setup is wrapped,
     * logged and swallowed, while an IOException from reading the file is rethrown as
     * OperatingSystemException.
     */
    public void imageLoaded(IExecutionContext execContext, File image, IAddress baseAddress)
            throws DebugException
    {
        try
        {
            log.debug("Image "+image+" loaded to "+baseAddress);
            this.image = image;
            this.baseAddress = baseAddress;
            
            IElfFile elfImage = null;
            try
            {
                elfImage = connection.getImageControl().openElfFile(image, baseAddress, null);

                IAddressSpace space = baseAddress.getAddressSpace();

                // Memory cannot be compared with the file while the target runs, so the check is
                // skipped with a warning. A mismatch found by the check is only logged and never
                // stops setup.
                if (connection.isRunning(execContext))
                {
                    log.warn(Messages.TARGET_RUNNING_CANT_VERIFY.format(image.getName()));
                }
                else
                {
                    checkFileImageMatchesMemoryImage(connection, execContext, elfImage, baseAddress, image);
                }
                
                // Only the first PT_DYNAMIC segment is used. Its contents are read from target
                // memory, not from the file, so the entries reflect whatever is in memory at this
                // point.
                IElfSegment dynamicSegment = findDynamicSegment(elfImage);
                if (dynamicSegment != null)
                {
                    List<ELFDynamicSymbol> symbols = getDynamicSymbolsFromTarget(connection, dynamicSegment, elfImage.getELFHeader(), baseAddress, execContext);
    
                    // The address is built from the segment's virtual address as recorded in the
                    // file, without adding baseAddress, the same way getDynamicSymbolsFromTarget
                    // builds its read address.
                    IAddress dynAddr = space.createAddress(dynamicSegment.getVirtualAddress());
                    dtDebugAddress = calculateAddressOfDTDebugVariable(symbols, dynAddr);
                    
                    if (dtDebugAddress != null)
                    {
                        setBreakpointInDynamicLoader(execContext);
                        setBreakpointOnInitRoutine(execContext, symbols);
                        setFunctionBreakpoints(execContext);
                    }
                }
                else
                {
                    // Without a dynamic segment, any dtDebugAddress left by an earlier image is
                    // cleared, so getRDebugAddress falls back to rDebugStateAddress.
                    dtDebugAddress = null;
                    // Null when no static symbol has one of the linker state names. In that case
                    // no breakpoint is set here, and any previous one stays in place.
                    rDebugStateAddress = findStaticRDebugStateAddress(elfImage, baseAddress);
                    
                    if (rDebugStateAddress != null)
                    {
                        setSharedLibraryBreakpoint(execContext, rDebugStateAddress);
                    }
                }
            }
            finally
            {
                    // Closing runs whether setup succeeded or not. A failure to close is ignored,
                    // so it cannot replace the exception already in flight.
                    if (elfImage != null)
                    {
                        try
                        {
                            elfImage.close();
                        }
                        catch (IOException e)
                        {
                            ;// Ignore
                        }
                    }
            }
        }
        catch (IOException ioe)
        {
            throw new OperatingSystemException(Messages.FAILED_READING_ELFFILE.format(image), ioe);
        }
        catch (DebugException de)
        {
            // The wrapped exception is only logged, so the caller sees imageLoaded return normally
            // and lastLoadedImage is still updated below.
            DebugException newException;
            
            newException = new DebugException(Messages.FAILED_SETTING_UP_SO_LIB_SUPPORT, de);
            log.error(newException);               
        }
        
        // Reached after success or after a logged DebugException. An IOException skips these lines
        // and leaves the previous values in place.
        lastLoadedImage = image;
        lastBaseAddress = baseAddress;

    }
    
    /**
     * Reads the whole dynamic segment from target memory as words sized by the ELF class, then
     * decodes them with getDynamicSymbols. An unknown class returns an empty list, which leaves
     * dtDebugAddress null and skips all the loader breakpoints.
     */
    private static List<ELFDynamicSymbol> getDynamicSymbolsFromTarget(IConnection connection, IElfSegment dynamic, IElfHeader header, IAddress baseAddress, IExecutionContext execContext) throws DebugException {
        List<ELFDynamicSymbol> result = new ArrayList<ELFDynamicSymbol>();
        
        IAddress dynamicAddress = baseAddress.getAddressSpace().createAddress(dynamic.getVirtualAddress());
        
        long length = dynamic.getSizeInMemory();
        
        long[] dynamicContents;
        
        int size;
        
        switch(header.getEIClass()) {
        case IElfHeader.ELFCLASS32:
            
            size = 4;
            
            // The length is cast to int before dividing, so a 0x100-byte segment yields 64 words,
            // that is, 32 tag/value pairs. Any remainder smaller than one word is dropped.
            dynamicContents = connection.getDataMemoryAccess().readMemory32(execContext, dynamicAddress, (int)length/4);
            
            break;
            
        case IElfHeader.ELFCLASS64:
            
            size = 8;
        
            dynamicContents = connection.getDataMemoryAccess().readMemory64(execContext, dynamicAddress, (int)length/8);
            
            break;
            
        default:
            
            return result;
            
        }
        
       
        return getDynamicSymbols(dynamic, dynamicContents, size, baseAddress);
        
    }

    /**
     * Walks tag/value word pairs and turns each into a symbol whose kind is picked by tag: a plain
     * value, an address relocated by baseAddress, or a flag with no value. Each symbol's offset is
     * the byte offset of its value word within the segment, computed as (index*size)+size. In a
     * 32-bit image the third pair starts at index 4, so its value sits at byte 4*4+4 = 20.
     */
    private static List<ELFDynamicSymbol> getDynamicSymbols(IElfSegment dynamic, long[] dynamicContents, int size, IAddress baseAddress) throws DebugException {
        List<ELFDynamicSymbol> result = new ArrayList<ELFDynamicSymbol>();
        
        // The index+1 test stops before a lone trailing word, so an odd word count never reads
        // past the array.
        for (int index = 0; index + 1 < dynamicContents.length; index += 2) {
            
            int tag = (int)dynamicContents[index];
            
            long value = dynamicContents[index+1];
            
            ELFDynamicSymbol symbol = null;
            
            switch (tag)
            {
            // Tag 0 ends the table. It is not added, and any words after it are ignored. If no tag
            // 0 appears, every pair is decoded.
            case 0:
                return result;

            case 20: 
            case 30:
            case 10:
            case 9: 
            case 2: 
            case 18: 
            case 19: 
            case 14: 
            case 15: 
            case 1: 
            case 28: 
            case 29: 
            case 27: 
            case 8: 
            case 11: 
            	symbol = new ELFDynamicValueSymbol((index*size)+size, tag, value);
            	break;
            	
            case 21: 
            case 3: 
            case 12: 
            case 13: 
            case 25: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 17: 
            case 23: 
            case 26:
                // Address tags are relocated by adding the raw value to baseAddress.
                symbol = new ELFDynamicAddressSymbol((index*size)+size, tag, baseAddress.addOffset(value));
                break;
            case 16:
            case 22:
            case 24:
                symbol = new ELFDynamicFlagSymbol((index*size)+size, tag);
                break;

            // Unlisted tags are classified by their lowest bit: odd tags are kept as plain values,
            // and even ones are relocated as addresses. For example, tag 41 becomes a value symbol
            // and tag 40 an address symbol.
            default:
            	if ((tag & 1) == 1) {
            		symbol = new ELFDynamicValueSymbol((index*size)+size, tag, value);
            	} else {
            		symbol = new ELFDynamicAddressSymbol((index*size)+size, tag, baseAddress.addOffset(value));
            	}
            }

            result.add(symbol);
            
        }
        
        return result;
    }

    /**
     * Dereferences dtDebugAddress in target memory. A zero pointer leaves the breakpoint,
     * rDebugStateAddress and the library list untouched. Otherwise the pointer is remembered, the
     * library breakpoint is moved to the address RDebug reports, and the current library chain is
     * synced into loadedLibraries, in that order. A failure while reading the chain therefore
     * still leaves the breakpoint in place.
     */
    private void setBreakpointInDynamicLoader(IExecutionContext execContext) throws DebugException, IOException
    {
        IAddress rtDebugAddr = connection.getDataMemoryAccess().readMemoryAddress(execContext, dtDebugAddress);

        if (rtDebugAddr.getAddress() != 0)
        {
            rDebugStateAddress = rtDebugAddr;
            
            RDebug rDebug = new RDebug(connection, execContext, rDebugStateAddress);
            
            setSharedLibraryBreakpoint(execContext,rDebug.getBreakpointAddress());
            
            List<IDynamicLibrary> libs = getLibraryListFromTarget(execContext, rDebug);
            
            setLibraryList(execContext, libs);
        }
    }

    /**
     * Follows the link map chain from the head address held by rDebug until a next pointer of
     * zero, building one SharedLibrary per entry from its name and base. Entries with an empty
     * name are skipped, and a zero head address gives an empty list.
     */
    public List<IDynamicLibrary> getLibraryListFromTarget(IExecutionContext execContext, RDebug rDebug) throws DebugException
    {
        List<IDynamicLibrary> libraries = new ArrayList<IDynamicLibrary>();
        
        LinkMap linkMap;
        // linkMap is assigned in the body before the update clause reads it, so the update never
        // sees an unassigned value.
        for (IAddress linkMapAddress = rDebug.getLinkMapAddress(); linkMapAddress.getAddress() != 0; linkMapAddress = linkMap.getNextAddress())
        {
            linkMap = new LinkMap(connection, execContext, linkMapAddress);
            
            if (linkMap.getName().length()!=0)
            {
                IDynamicLibrary library = new SharedLibrary(linkMap.getName(), linkMap.getBaseAddress());
                
                libraries.add(library);
            }
        }
        
        return libraries;
    }
    
    /**
     * Looks up the dynamic entry with tag 0x15 and adds its offset to the address passed in,
     * giving the target address of that entry's value word. Returns null if the tag is absent. For
     * a 64-bit entry at array index 6, the offset is 6*8+8 = 56.
     */
    private IAddress calculateAddressOfDTDebugVariable(List<ELFDynamicSymbol> symbols, IAddress baseAddress) throws DebugException, IOException
    {
        IAddress address = null;

        ELFDynamicSymbol debugSymbol = findSymbol(symbols, 0x15);
        if (debugSymbol != null)
        {
            address = baseAddress.addOffset(debugSymbol.getOffset());
        }

        return address;
    }

    /**
     * Fallback only: tries _start and then main when neither the loader nor the init routine
     * produced a breakpoint. The second check sees the result of the first, so main is used only
     * if _start was not found or had no base address.
     */
    private void setFunctionBreakpoints(IExecutionContext execContext) throws DebugException
    {
        if (getSharedLibraryBreakpoint() == null)
        {
            setBreakpointOnFunctionOrObject(execContext, "_start");
        }

        if (getSharedLibraryBreakpoint() == null)
        {
            setBreakpointOnFunctionOrObject(execContext, "main");
        }
    }
    
    private static IElfSegment findDynamicSegment(IElfFile file)
    {
        return findSegment(file, IElfSegment.PT_DYNAMIC);
    }
    
    /**
     * Returns the first segment of the given type in file order, or null if there is none.
     */
    private static IElfSegment findSegment(IElfFile file, long type)
    {
        for (IElfSegment segment : file.getSegments()) {
            if (segment.getType() == type) {
                return segment;
            }
        }
        
        return null;
    }

    /**
     * Linear search that returns the first symbol with the tag, so a later duplicate is never
     * seen.
     */
    private static ELFDynamicSymbol findSymbol(List<ELFDynamicSymbol> symbols, int tag)
    {
        for (ELFDynamicSymbol symbol : symbols)
        {
            if (symbol.getTag() == tag)
            {
                return symbol;
            }
        }
        
        return null;
    }

    /**
     * Carries a found address out of the symbol walk as an unchecked exception, so the walk stops
     * at the first match. It is caught only in findStaticRDebugStateAddress.
     */
    @SuppressWarnings("serial")
    private static final class ResultException extends RuntimeException
    {
        private final IAddress t;
        
        public ResultException(IAddress t)
        {
            this.t = t;
        }
        
        public IAddress getResult()
        {
            return t;
        }
    }
    
    /**
     * Symbol processor that looks for one of the linkerStateFunctions names. On the first hit it
     * throws ResultException carrying the symbol value plus baseAddress; a value of 0x1234 at base
     * 0x10000 yields 0x11234.
     */
    private static class RDebugFinder implements IElfSymbolProcessor
    {
        private final IAddress baseAddress;

        public RDebugFinder(IAddress baseAddress)
        {
            this.baseAddress = baseAddress;
        }

        public void processElfSymbol(IInternalElfSymbol elfSymbol, IElfSymbolTable table) throws DebugException
        {
            String name = table.getSymbolName(elfSymbol);
            
            if (linkerStateFunctions.contains(name))
            {
                throw new ResultException(baseAddress.addOffset(elfSymbol.getValue()));
            }
        }

        /**
         * Nothing to do here. When no name matches, the walk ends normally and the caller returns
         * null.
         */
        public void completedSymbols(IConnection connection)
        {
        }
    }
    
    /**
     * Returns null when the image has no static symbol table or none of its symbols match.
     * Otherwise it returns the address carried by ResultException.
     */
    private IAddress findStaticRDebugStateAddress(IElfFile elfImage, IAddress baseAddress)  throws DebugException, IOException{
        
        try
        {   
            RDebugFinder rDebugFinder = new RDebugFinder(baseAddress);
            IElfSection staticSym = elfImage.getStaticSymbolTableSection();
            if (staticSym != null)
                elfImage.processSymTab(staticSym, rDebugFinder);
            return null;
        }
        catch (ResultException re)
        {
            return re.getResult();
        }
        
       
    }

    @Override
    public ILibraryFileLocate getLibraryLocate()
    {
        return libraryLocate;
    }
    

    public boolean getStopOnDynamicLinkerBreakpoint()
    {
        return stopOnDynamicLinkerBreakpoint;
    }

    public void setStopOnDynamicLinkerBreakpoint(boolean stopOnDynamicLinkerBreakpoint)
    {
        this.stopOnDynamicLinkerBreakpoint = stopOnDynamicLinkerBreakpoint;
    }

    /**
     * When dtDebugAddress exists, it is read from the target on every call and replaces
     * rDebugStateAddress, so the result follows whatever the pointer holds now. A null or zero
     * result throws OperatingSystemException instead of being returned.
     */
    IAddress getRDebugAddress(IExecutionContext execContext) throws DebugException
    {
        IAddress address =rDebugStateAddress;
        
        if (dtDebugAddress!=null)
        {
            address = readDTDebugValue(execContext, dtDebugAddress);
        }
            
        if (address != null && address.getAddress() !=0)  
        {
            return address;
        }
        
        throw new OperatingSystemException(Messages.FAILED_TO_LOCATE_DYNAMIC_LOADER);
    }
    
    
    private IAddress readDTDebugValue(IExecutionContext execContext, IAddress address) throws DebugException
    {       
        return connection.getDataMemoryAccess().readMemoryAddress(execContext, address);
     }
    

    /**
     * Removes the library breakpoint, unloads symbols for each known library, empties the list,
     * then removes breakpoints outside the last image. Unlike setLibraryList, it sends no events.
     */
    public void clearLibraries(IExecutionContext execContext) throws DebugException
    {
        setSharedLibraryBreakpoint(execContext, null);
        
        // listObjects returns a view of loadedLibraries, so the list must not change during this
        // loop; it is cleared only afterwards.
        for (IDynamicLibrary lib : listObjects()) {
            SharedLibraryHelper.getInstance().unloadSharedLibrary(lib, connection, execContext);
        }
        this.loadedLibraries.clear();
        
        clearNonImageBps(execContext);
    }

    /**
     * Collects the address ranges of the last loaded image's symbol and passes them to both helper
     * removal calls. With no image, no symbol or no ranges, the list is empty.
     */
    private void clearNonImageBps(IExecutionContext execContext) throws DebugException
    {
        List<IAddressRange> ranges = null;

        if (lastLoadedImage != null)
        {
            IImageSymbol imageSymbol = SharedLibraryHelper.getInstance().findImageSymbol(connection, new PathString(lastLoadedImage.getAbsolutePath()));
        
            if (imageSymbol != null && imageSymbol.hasRanges())
            {
                ranges = imageSymbol.getRanges();
            }
        }
        
        // If the previously loaded image symbol is still loaded its ranges can be used to separate non-image breakpoints.        
        if (ranges == null)
        {
            ranges = Collections.<IAddressRange>emptyList();
        }
        
        SharedLibraryHelper helper = SharedLibraryHelper.getInstance();
        
        helper.removeUserBps(connection, execContext, ranges, false);
        
        helper.removeBps(connection, execContext, ranges, false);
    }

    /**
     * Replays imageLoaded with the image and base from the last call that did not fail with an
     * IOException. Unlike reset, it does not clear libraries first, and it does nothing if there
     * was no such call.
     */
    public void reloadImage(IExecutionContext execContext) throws DebugException
    {
        if (lastLoadedImage != null && lastBaseAddress != null)
        {
            imageLoaded(execContext, lastLoadedImage, lastBaseAddress);
        }
    }

    /**
     * Appends without a name check, so adding a library whose name is already present gives two
     * entries. The first of them is what contains finds later.
     */
    @Override
    public void addObject(IExecutionContext execContext, IDynamicLibrary library) throws DebugException
    {
        loadedLibraries.add(library);
    }

    /**
     * Removes by equals on the library object, not by name, and only the first match.
     */
    @Override
    public void deleteObject(IExecutionContext execContext, IDynamicLibrary library) throws DebugException
    {
        loadedLibraries.remove(library);
    }

    @Override
    public List<IDynamicLibrary> listObjects() throws DebugException
    {
        // Read-only view over the live list, not a copy. Later changes made through addObject or
        // setLibraryList show through it.
        return Collections.unmodifiableList(loadedLibraries);
    }

    /**
     * Always reports active, whatever state connect or imageLoaded left.
     */
    public boolean isActive()
    {
        return true;
    }
       
    /**
     * Makes loadedLibraries match newList, pairing entries by name. New names with a nonzero base
     * are loaded or located and announced with a loaded event. Names no longer present are
     * unloaded and announced with an unloaded event. A DebugException or RuntimeException for one
     * library becomes an error event, and the loop continues with the next. The caller's list is
     * modified in place.
     */
    void setLibraryList(IExecutionContext execContext, List<IDynamicLibrary> newList) throws FeatureNotSupportedException, DebugException
    {
        for (int i = 0; i < newList.size(); ++i)
        {
            IDynamicLibrary newLib = newList.get(i);
            IDynamicLibrary lib = contains(loadedLibraries, newLib);
            if (lib == null)
            {
                // A library with a zero base gets no symbol work and no event, but it still ends
                // up in loadedLibraries. On the next sync it is therefore treated as already
                // known.
                if (newLib.getBaseAddress().getAddress() != 0)
                {
                    try
                    {
                        //
                        // Only load libraries if we have been asked to OR the library
                        // is pending; otherwise just locate them.
                        //
                        
                        if (autoLoad || isPendingLibrary(newLib))
                        {
                            SharedLibraryHelper.getInstance().loadSharedLibrary(newLib, connection, queryState, execContext);
                        }                   
                        else
                            SharedLibraryHelper.getInstance().locateSharedLibrary(newLib, connection);

                        // The loaded event is sent on both the load path and the locate path.
                        connection.getEventSource().sendEvent(new DynamicObjectLoadedEvent(connection, execContext, newLib, newLib.getBaseAddress()));
                    }
                    catch (DebugException de)
                    {
                        connection.getEventSource().sendEvent(new DynamicObjectErrorEvent(connection, execContext, de));
                    }
                    catch (RuntimeException e)
                    {
                        DebugException de = new SharedLibraryLoadException(Messages.RUNTIME_DYNAMIC_LIBRARY_ERROR_LOAD.format(newLib.getName()), e);
                        IEvent event = new DynamicObjectErrorEvent(connection, execContext, de);
                        connection.getEventSource().sendEvent(event);
    
                    }
                }
            }
            else
            {
                // Swapping in the existing object keeps its identity and any local path already
                // set on it; the fresh object is dropped.
                newList.set(i, lib);
            }
        }
        
        // Iterates loadedLibraries while it still holds the previous list, matching by name
        // against the updated newList.
        for (IDynamicLibrary oldLib : loadedLibraries)
        {
            IDynamicLibrary lib = contains(newList, oldLib);
            if (lib == null)
            {
                try
                {
                    SharedLibraryHelper.getInstance().unloadSharedLibrary(oldLib, connection, execContext);

                    connection.getEventSource().sendEvent(new DynamicObjectUnloadedEvent(connection, execContext, oldLib));
                }
                catch (DebugException de)
                {
                    connection.getEventSource().sendEvent(new DynamicObjectErrorEvent(connection, execContext, de));
                }
                catch (RuntimeException e)
                {
                    DebugException de = new SharedLibraryLoadException(Messages.RUNTIME_DYNAMIC_LIBRARY_ERROR_UNLOAD.format(oldLib.getName()), e);
                    IEvent event = new DynamicObjectErrorEvent(connection, execContext, de);
                    connection.getEventSource().sendEvent(event);
                }
            }
        }

        // Replacement happens after both passes, so the recorded list follows newList even when a
        // load or unload above failed.
        loadedLibraries.clear();
        loadedLibraries.addAll(newList);
    }

    /**
     * Returns the first element whose name equals the given library's name, or null. The names of
     * list elements are dereferenced, so a null name there throws NullPointerException.
     */
    private IDynamicLibrary contains(List<IDynamicLibrary> libraries,
            IDynamicLibrary library) throws DebugException
    {
        for (IDynamicLibrary lib : libraries)
        {
            if (lib.getName().equals(library.getName()))
            {
                return lib;
            }
        }
        
        return null;
    }

    IUserBreakpoint getSharedLibraryBreakpoint()
    {
        return sharedLibraryBreakpoint;
    }

    /**
     * Uses the address of the dynamic entry with tag 0x0C, but only if no breakpoint exists yet.
     * The cast relies on getDynamicSymbols decoding that tag as an address symbol, which it does.
     */
    private void setBreakpointOnInitRoutine(IExecutionContext execContext, List<ELFDynamicSymbol> symbols)
            throws DebugException, IOException
    {
        if (getSharedLibraryBreakpoint() == null)
        {
            ELFDynamicAddressSymbol init = (ELFDynamicAddressSymbol)findSymbol(symbols, 0x0C);
            if (init != null)
            {
                setSharedLibraryBreakpoint(execContext, init.getAddress());
            }
        }
    }

    /**
     * Looks up global function symbols by name, falling back to data objects when none exist, and
     * sets the breakpoint at the base of the first result. Nothing happens when that first symbol
     * has no address range or no base address; later matches are not tried.
     */
    private void setBreakpointOnFunctionOrObject(IExecutionContext execContext, String functionName)
            throws TargetException , DebugException
    {
        ISymbolFilter functionFilter = SymbolFilterFactory.ALL_FUNCTION_TYPES_FILTER;
        List<ISymbol> functionSymbols = connection.getSymbolContext(execContext).findGlobalSymbolsByName(functionName, functionFilter);
        if (functionSymbols.isEmpty())
        {
            functionSymbols = connection.getSymbolContext(execContext).findGlobalSymbolsByName(functionName, SymbolFilterFactory.OBJECT_FILTER);
        }
        if (functionSymbols.size() > 0)
        {
            // pick first one
            ISymbol functionSymbol = functionSymbols.get(0);
            if (functionSymbol.isAddressRangeSymbol() && functionSymbol.asAddressRangeSymbol().hasBaseAddress())
            {
                IAddress functionAddress = functionSymbol.asAddressRangeSymbol().getBaseAddress();
                setSharedLibraryBreakpoint(execContext, functionAddress);
            }
        }
    }

    /**
     * Moves the single library breakpoint to address, or deletes it when address is null. An
     * unchanged address returns early, so the target is not touched. The old breakpoint is deleted
     * and the field cleared before the new one is created, so if creation fails the field stays
     * null and the error is rethrown.
     */
    void setSharedLibraryBreakpoint(IExecutionContext execContext, IAddress address) throws DebugException
    {
        if (isBreakpointAtAddress(sharedLibraryBreakpoint, address))
        {
            return;
        }        

        IUserBreakpointControl ubc = connection.getUserBreakpointControl();
        
        if (sharedLibraryBreakpoint != null)
        {
            log.debug("Removing breakpoint in the dynamic linker: " + sharedLibraryBreakpoint);

            ubc.deleteUserBreakpoint(sharedLibraryBreakpoint, execContext);
            sharedLibraryBreakpoint = null;
        }

        if (address != null)
        {
            IUserBreakpointLocation userBpLocation = new UserBreakpointLocation(Sets.singleton(address));
            ISymbolContext context = connection.getSymbolContext(execContext);
            // This local shadows the field. The field is written only after enable succeeds, so a
            // partly built breakpoint is never stored.
            IUserBreakpoint sharedLibraryBreakpoint = null;
            try
            {
                sharedLibraryBreakpoint = ubc.createAndResolveInternalBreakpoint(execContext, userBpLocation, null, null, context, Messages.SHARED_LIBRARY_BREAKPOINT_DESCRIPTION.format());
                
                // User breakpoint message
                sharedLibraryBreakpoint.getUserBreakpointProperties().setProperty(UserBreakpointProperties.MESSAGE, Messages.SHARED_LIBRARY_BREAKPOINT.format());
    
                // Helps with the dynamic loader to know what instruction set the breakpoint is in
                List<IUserAddressBreakpoint> underBps = sharedLibraryBreakpoint.listUnderlyingBreakpoints();
                for(IUserAddressBreakpoint underBp : underBps)
                {
                    IBreakpoint ibp = underBp.getInternalBreakpoint();
                    // usually address associated with sharedLibraryBreakpoint is not defined in the ELF file hence -
                    // when we set the breakpoint at this address the instruction set is defaulted to ARM.
                    // Trusting the address lets the instruction set follow from the address itself.
                    ibp.getBreakpointProperties().setProperty(BreakpointProperties.TRUST_ADDRESS_FOR_INSTSET, true);
                }

                // Actually enable it in the target
                sharedLibraryBreakpoint.enable(connection, execContext);
    
                // Exception-safe code to preserve breakpoint if no exception
                this.sharedLibraryBreakpoint = sharedLibraryBreakpoint;
            }
            catch (DebugException de)
            {
                // Failure safety to ensure any created but not installed breakpoint is cleaned up 
                if (sharedLibraryBreakpoint != null)
                    ubc.deleteUserBreakpoint(sharedLibraryBreakpoint, execContext);
                throw de;
            }
           
            log.debug("Created breakpoint in the dynamic linker: " + sharedLibraryBreakpoint);
            
        }
    }
    
    /**
     * Takes the debug structure address directly. Unlike the private overload, it throws
     * OperatingSystemException when the reported breakpoint address is zero, and it neither reads
     * nor syncs the library list.
     */
    void setBreakpointInDynamicLoader(IExecutionContext execContext, IAddress rDebugAddress) throws DebugException{
        
        RDebug rDebugState = new RDebug(connection, execContext, rDebugAddress);
        
        if (rDebugState.getBreakpointAddress().getAddress() == 0)
        {
            throw new OperatingSystemException(Messages.FAILED_TO_LOCATE_DYNAMIC_LOADER);
        }
        
        setSharedLibraryBreakpoint(execContext,rDebugState.getBreakpointAddress());
    }
    
    /**
     * True when both arguments are null, which makes clearing with no breakpoint a no-op. Also
     * true when address equals any raw address of the breakpoint's location. False when only one
     * argument is null.
     */
    private boolean isBreakpointAtAddress(IUserBreakpoint breakpoint, IAddress address)
            throws DebugException
    {
        if (breakpoint == null && address == null)
            return true;
        if (breakpoint == null || address == null)
            return false;
        
        IUserBreakpointLocation location = breakpoint.getBreakLocation();
        
        for (IAddress breakAddress : location.getRawAddresses())
        {
            if (address.equals(breakAddress))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Compares file bytes with target bytes for each section of type SHT_PROGBITS with exactly the
     * flags value 6. It checks the first four bytes, the last four, and four at the entry point
     * when that lies in the section. The first mismatch or MemoryException logs one warning and
     * ends the whole check, so later sections go unchecked. Nothing is thrown for a mismatch.
     */
    static void checkFileImageMatchesMemoryImage(IConnection connection, IExecutionContext execContext, IElfFile elfFile, IAddress baseAddress, File file) throws DebugException, IOException
    {
        final int TEST_SIZE = 4;
        
        for (IElfSection section : elfFile.getSections()) {

            if (section.getType() == IElfSection.SHT_PROGBITS && section.getFlags() == SHF_ALLOC_EXECINST) {

                try
                {
                    // The section address is used as recorded, without adding baseAddress; only
                    // the address space is taken from baseAddress.
                    IAddress sectionBaseAddress = baseAddress.getAddressSpace().createAddress(section.getAddress());
                    
                    byte[] targetData = connection.getDataMemoryAccess().readMemory(execContext, sectionBaseAddress, TEST_SIZE);
                    IELFBuffer fileBuffer = elfFile.getBuffer(section.getOffset(), TEST_SIZE);
                    byte[] fileData = new byte[TEST_SIZE];
                    fileBuffer.get(fileData);
                    
                    if (!Arrays.equals(fileData, targetData))
                    {
                        log.warn(Messages.IMAGES_DO_NOT_MATCH.format(file));
                        break;
                    }
                    
                    // For a section at 0x8000 of size 0x200, this reads target bytes 0x81FC to
                    // 0x81FF and file bytes at the section offset plus 0x1FC.
                    IAddress targetAddress = sectionBaseAddress.addOffset(section.getSize()-TEST_SIZE);
                    
                    targetData = connection.getDataMemoryAccess().readMemory(execContext, targetAddress, TEST_SIZE);
                    fileBuffer = elfFile.getBuffer(section.getOffset() + section.getSize()-TEST_SIZE, TEST_SIZE);
                    fileData = new byte[TEST_SIZE];
                    fileBuffer.get(fileData);
                    
                    if (!Arrays.equals(fileData, targetData))
                    {
                        log.warn(Messages.IMAGES_DO_NOT_MATCH.format(file));
                        break;
                    }
                    
                    // When the image reports no entry address, the third comparison is skipped.
                    IAddress startAddress = elfFile.getExecutionAddress(baseAddress);
                                        
                    if (startAddress != null)
                    {
                        IAddress segmentEndAddress = sectionBaseAddress.addOffset(section.getSize());
                        
                        IAddressRange sectionRange = AddressRangeFactory.getAddressRange(sectionBaseAddress, segmentEndAddress);
                        
                        if (sectionRange.contains(startAddress))
                        {
                            targetData = connection.getDataMemoryAccess().readMemory(execContext, startAddress, TEST_SIZE);
                            
                            // The entry's offset inside the section is the entry address minus the
                            // section start. With the section at 0x8000 and the entry at 0x8054
                            // that is 0x54, so the file is read at the section offset plus 0x54.
                            long startOffset = startAddress.addOffset(-sectionBaseAddress.getAddress()).getAddress();
                            fileBuffer = elfFile.getBuffer(section.getOffset() + startOffset, TEST_SIZE);
                            fileData = new byte[TEST_SIZE];
                            fileBuffer.get(fileData);
                            
                            if (!Arrays.equals(fileData, targetData))
                            {
                                log.warn(Messages.IMAGES_DO_NOT_MATCH.format(file));
                                break;
                            }
                        }
                    }
                }
                catch (MemoryException me)
                {
                    log.warn(Messages.IMAGES_DO_NOT_MATCH.format(file));
                    break;
                }
            }
        }
        
    }

    /**
     * Opens the file at the given path with no base address and reports whether the ELF header
     * type is 3. Any DebugException or IOException yields false.
     */
    public boolean isAppropriateObject(IPathString libraryName)
    {
        IElfFile elfFile = null;

        try
        {
            elfFile = connection.getImageControl().openElfFile(new File(libraryName.toString()), null, null);
              
            // ET_DYN
            return elfFile.getELFHeader().getType() == 3;
        }
        catch (DebugException de)
        {
        }
        catch (IOException ioe)
        {
        }
        finally
        {
            if (elfFile != null)
            {
                try
                {
                    elfFile.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }
        }
        
        return false;
    }
    
    /**
     * Suffix match on the target's library name. A library named /lib/libm.so.6 is pending if a
     * pending entry's path string is libm.so.6 or /lib/libm.so.6.
     */
    private boolean isPendingLibrary(IDynamicLibrary lib)
    {
        for(IPathStringContainer name : getLibraryLocate().listPendingFiles())
        {
            if (lib.getName().endsWith(name.getPathString().toString()))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Calls locateSharedLibrary on each known library before comparing, so a library can match
     * once it has a local path. Returns the first library whose local path equals libraryName, or
     * null.
     */
    @Override
    public IDynamicLibrary findObject(IPathString libraryName) throws DebugException
    {
        for (IDynamicLibrary lib : loadedLibraries)
        {
            SharedLibraryHelper.getInstance().locateSharedLibrary(lib, connection);
         
            if (lib.getLocalPathName() != null)
            {
                IPathString libName = lib.getLocalPathName();
                if (libName.equals(libraryName))
                {
                    return lib;
                }
            }
        }
        
        return null;                
    
    }

    @Override
    public void loadSymbolsForObject(IExecutionContext execContext,
            IDynamicLibrary library, IPathString path) throws DebugException
    {
        // The path is attached to the library before the helper load call, so the helper sees it.
        library.setLocalPathName(path);

        SharedLibraryHelper.getInstance().loadSharedLibrary(library, connection, queryState, execContext);
    }

    @Override
    public void unloadSymbolsForObject(IExecutionContext execContext,
            IDynamicLibrary library) throws DebugException
    {
        SharedLibraryHelper.getInstance().unloadSharedLibrary(library, connection, execContext);        
    }

    /**
     * Delegates to the helper; loadedLibraries itself is left unchanged, so listObjects still
     * reports the same libraries afterwards.
     */
    public void unloadAllSymbols(IExecutionContext execContext) throws DebugException
    {
        SharedLibraryHelper.getInstance().unloadAllLibrarys(connection, execContext);                
    }

}
