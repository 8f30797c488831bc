package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.UnableToReadELFImageType;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfParser;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.image.IBuildId;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.ISymbolParser;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IELFBuffer;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.image.elf.IElfHeader;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.core.interfaces.image.elf.IElfSegment;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbol;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolProcessor;
import com.belbelio.debug.core.interfaces.image.elf.IElfSymbolTable;
import com.belbelio.debug.core.interfaces.image.elf.IInternalElfSymbol;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandlerManager;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IElfSectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IObjectSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.Visibility;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryDependency;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of ISymbolParser
 * 
 */
public abstract class ELFSymbolParser implements ISymbolParser
{
    private static Log log = LogFactory.getLog(ELFSymbolParser.class);

    /**
     * Our ELF file
     */
    protected ELFFile inFile;

    /**
     * The names of all the symbols in the file keyed on name
     */
    private final Map<String, IElfSymbol> symbols = new HashMap<>();

    /**
     * The user specified load offset in PC format which is used to correct for
     * files which have not been relocated properly. Can be zero.
     */
    private IAddress loadOffset;

    /**
     * Our processed base address in the correct address space
     */
    protected IAddress baseAddress;

    /** Factory for constructing the ELFFile **/
    private IELFFileFactory elfFileFactory;
    
    /**
     * This is the name of the procedure linkage table section.
     */
    public static final String PLT = ".plt"; //$NON-NLS-1$

    /**
     * Construct a Parser for ELF images
     */
    protected ELFSymbolParser(IELFFileFactory elfFileFactory)
    {
        this.elfFileFactory = elfFileFactory;   
    }

    /**
     * This parse only collects named symbols into the symbols map. It builds no symbol tree and no
     * data blocks, and uses the offset given to setLoadAddress, so call that first if an offset is
     * needed.
     */
    public void parseImage(File image, List<IImageSectionRelocInformation> sectionInformation) throws DebugException, IOException, ImageReaderException
    {
        if (log.isDebugEnabled())
        {
            log.debug("image=\"" +image.getAbsolutePath() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (this.inFile != null)
        {
            this.inFile.close();
            this.inFile = null;
        }
        // Passing false for generateDataBlocks keeps this a symbol-only read. loadOffset is still
        // null here if setLoadAddress was never called.
        inFile = elfFileFactory.getElfFile(image, loadOffset, null, false);
        
        //Verify the ELF type is valid
        switch (inFile.ehdr.getType())
        {
            // A relocatable object (type 1, see createImageSymbol) can only be placed using
            // per-section relocation information, so its absence is an error.
            case 1:
                if (sectionInformation == null)
                {
                    throw new UnableToReadELFImageType(Messages.NO_SECTION_INFORMATION_PROVIDED.format(image), inFile.ehdr.getType());
                }
                break;
            // Executables and shared objects carry their own addresses, so section information is
            // refused rather than ignored.
            case 2:
            case 3:
                if (sectionInformation != null)
                {
                    throw new UnableToReadELFImageType(Messages.SECTION_INFORMATION_NOT_SUPPORTED.format(image), inFile.ehdr.getType());
                }
                break;
            default:
                throw new UnableToReadELFImageType(Messages.ONLY_EXEC_AND_SHARED_OBJS_SUPPORTED, inFile.ehdr.getType());
        }

        IElfSection symbolSection = inFile.getSymbolTableSection();
        
        if (symbolSection == null)
        {
            // File does not have any symbols.
            return;
        }
        
        // Only the per-symbol callback does work here. completedSymbols is empty because this path
        // builds no symbol tree.
        inFile.processSymTab(symbolSection, new IElfSymbolProcessor()
        {
            @Override
            public void processElfSymbol(IInternalElfSymbol elfSymbol, IElfSymbolTable symTab)
                    throws DebugException
            {
                // Only symbol types 1, 2 and 3 are recorded
                switch (elfSymbol.getType())
                {
                    case IInternalElfSymbol.STT_OBJECT:
                        addSymbol(symTab, elfSymbol);
                        break;
                    case IInternalElfSymbol.STT_FUNC:
                        addSymbol(symTab, elfSymbol);
                        break;
                    case IInternalElfSymbol.STT_SECTION:
                        addSymbol(symTab, elfSymbol);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void completedSymbols(IConnection connection)
            {
            }
        });
    }

    /**
     * The first symbol seen with a given name is kept and later duplicates are dropped, including
     * duplicates from other tables.
     */
    private void addSymbol(IElfSymbolTable symTab, IInternalElfSymbol elfSymbol) throws ImageReaderException
    {
        String name = symTab.getSymbolName(elfSymbol);
        if (!symbols.containsKey(name))
        {
            symbols.put(name, elfSymbol.createSymbol(symTab));
        }
    }

    /**
     * This requires a prior parseImage, because inFile is null before that.
     */
    public IAddress getEntryPoint(IAddress baseAddress) throws AddressFormatException
    {
        return inFile.getExecutionAddress(baseAddress);
    }

    /**
     * This returns the live map, not a copy, so callers that modify it change the parser's state.
     */
    public Map<String, IElfSymbol> getSymbols()
    {
        return symbols;
    }

    /**
     * The value is stored as the offset for the next symbol-only parseImage(File, List) call. The
     * full parse takes its own loadOffset argument instead.
     */
    public void setLoadAddress(IAddress loadAddress)
    {
        loadOffset = loadAddress;
    }

    /**
     * This method completely parses the ELF file calling all required demand
     * loading and type factories.
     */
    @Override
    public IImageSymbol parseImage(File image, IConnection connection,
        @NonNull IAddress loadOffset, @Nullable IAddress adjustedEntryPoint, IUpdatableProgressMonitor monitor,
        boolean doDemandLoading, boolean addImageHandlers,
        List<IImageSectionRelocInformation> sectionInformation, IExecutionContext execContext)
            throws DebugException, FileNotFoundException, IOException
    {
        log.debug("image=\"" + image.getAbsolutePath() + "\""); //$NON-NLS-1$ //$NON-NLS-2$

        // Make sure that if we called the method a second time any resources
        // which may have
        // been initialized previously are closed.
        if (this.inFile != null)
        {
            this.inFile.close();
            this.inFile = null;
        }

        // The Elf offsets are without offsets so we pass a zero offset in
        // initially so the
        // address information returned from the Elf API will be unaltered.
        IAddress zeroAddress = loadOffset.getAddressSpace().getZeroAddress();

        // Unlike the symbol-only parse, data blocks are generated here.
        inFile = elfFileFactory.getElfFile(image, zeroAddress, sectionInformation, true);
        
        //Verify the ELF type is valid
        IElfHeader header = inFile.getELFHeader();
        // These are the same type checks as in the symbol-only parse, so both must be changed
        // together.
        switch (header.getType())
        {
            case 1:
                if (sectionInformation == null)
                {
                    throw new UnableToReadELFImageType(Messages.NO_SECTION_INFORMATION_PROVIDED.format(image), header.getType());
                }
                break;
            case 2:
            case 3:
                if (sectionInformation != null)
                {
                    throw new UnableToReadELFImageType(Messages.SECTION_INFORMATION_NOT_SUPPORTED.format(image), header.getType());
                }
                break;
            default:
                throw new UnableToReadELFImageType(Messages.ONLY_EXEC_AND_SHARED_OBJS_SUPPORTED, header.getType());
        }
        
        //Determine byte ordering
        if (connection.isRunning(execContext))
        {
            //The target is connected
            List<IImageInformation> images = connection.getImageControl().getImages();
            //Find our debug target, the first image added - all further images
            //will be ignored for byte order
            if (images.size() > 0)
            {
                ByteOrder byteOrder = images.get(0).getByteOrder();
                // A byte order mismatch is only logged, and parsing continues with the image's own
                // byte order.
                if (!inFile.getByteOrder().equals(byteOrder))
                {
                    log.warn(Messages.IMAGE_HAS_DIFFERENT_BYTE_ORDER_TO_TARGET.format(inFile.getByteOrder(), byteOrder));
                }
            }
            else
            {
                log.warn(Messages.UNABLE_TO_CHECK_ENDIANNESS);
            }               
        }
        else
        {
            // When the target is not running, the memory context supplies the expected byte order
            // instead. Again, a mismatch only produces a warning.
            if (!inFile.getByteOrder().equals(connection.getMemoryContext().getMemoryByteOrder(execContext, null)))
            {
                log.warn(Messages.IMAGE_HAS_DIFFERENT_BYTE_ORDER_TO_TARGET.format(inFile.getByteOrder(), connection.getMemoryContext().getMemoryByteOrder(execContext, null)));
            }
        }       
               
        //Modify the address with the adjusted entry point address
        if (adjustedEntryPoint != null)
        {
            //Calculate the offset for the relocatable segment images
            baseAddress = adjustedEntryPoint.addOffset(-header.getEntry());
        }
        else
        {
            // With no adjusted entry point, the load offset is used as the base as given. In the
            // branch above, a header entry of 0x8000 relocated to 0x10008000 gives a base of
            // 0x10000000, and every ELF address is shifted by that amount.
            baseAddress = loadOffset;
        }
        
        // Without a symbol controller nothing is built and null is returned, but the ELF file
        // stays open in inFile until cleanup or the next parse.
        if (connection.getSymbolController() != null)
        {
            // A hard coded amount of work in the monitor. Used to provide
            // more granular progress.
            monitor.start(10);
            // The increments below add up to 2+1+1+1, plus a 5-unit sub-monitor for DWARF, which
            // matches the 10 started above. done() runs even if a step throws.
            try
            {

                IElfSection symbolSection = inFile.getSymbolTableSection();

                final ISymbolTable symTab = connection.getSymbolController().getSymbolTable();

                ISymbolFactory symFactory = symTab.getSymbolFactory();
                // The image symbol's ranges come from the loadable segments shifted by
                // baseAddress, so baseAddress must be settled before this call.
                IImageSymbol imageSymbol = createImageSymbol(symFactory, symTab.getRootSymbol(), image,
                        baseAddress);
                imageSymbol.setByteOrder(inFile.getByteOrder());

                // Creation of ELF symbol container symbol
                final IScopeSymbol elfSymbolsSymbol = createImageSymbolsSymbol(symFactory,
                        imageSymbol);

                // We may not have any symbols
                if (symbolSection != null)
                {                
                    // completedSymbols is called only after every symbol has been passed to the
                    // processor, so a processor may defer work until then.
                    IElfSymbolProcessor symbolProcessor = getSymbolProcessor(connection, inFile, symbolSection, baseAddress, imageSymbol, elfSymbolsSymbol);
                    inFile.processSymTab(symbolSection, symbolProcessor);                    
                    symbolProcessor.completedSymbols(connection);
                }

                // Increment our monitor
                monitor.increment(2);

                // Call the parsers that we need to

                ISymbolFactory symbolFactory = symTab.getSymbolFactory();

                // Sections first, for blocks
                processElfSections(symbolFactory, elfSymbolsSymbol);

                // Increment our monitor
                monitor.increment(1);

                // Dynamic section processing
                // This simply sets the library dependencies in the ImageSymbol
                processDynamicSection(connection, imageSymbol);

                // Increment our monitor
                monitor.increment(1);

                // Do we add an image handler?
                if (addImageHandlers)
                {
                    IMemoryHandlerManager manager = connection.getMemoryContext().getMemoryManager().getHandlerManager();
                    registerMemoryAccessHandlers(image, manager, imageSymbol);
                }

                // If the file contains the GNU BuildId add it to our image symbol so
                // we can perform
                // a BuildId check,
                boolean foundDebug = false;

                for (ELFSection section : inFile.sections)
                {
                    String name = section.name();
                    if (name != null)
                    {
                        if (name.equals(".debug_line")) //$NON-NLS-1$
                        {
                            // Only the presence of the section matters, so
                            // note that it was found
                            foundDebug = true;
                        }
                        else if (name.equals(".note.gnu.build-id")) //$NON-NLS-1$
                        {
                            IELFBuffer idSectionBuffer = section.contents();
                            // The size is cast to int, so this assumes the whole note fits in one
                            // Java array.
                            byte[] content = new byte[(int)section.getSize()];
                            idSectionBuffer.get(content);
                            IAddress addr = baseAddress.addOffset(section.getAddress());
                            // The build id is only attached when base plus section address is
                            // non-zero. With a zero base, a note at address 0 is skipped.
                            if (addr.getAddress() != 0)
                            {
                                IBuildId buildId = new ELFBuildId(addr, content);
                                imageSymbol.setBuildId(buildId);
                            }
                        }
                    }
                }

                // Increment our monitor
                monitor.increment(1);
                
                // A missing .debug_line section only produces a warning, and DWARF parsing still
                // runs.
                if (!foundDebug)
                {
                    log.warn(Messages.NO_LINE_DEBUG_INFO.format(image.getName()));
                }
                
                // This needs to be last so that the details of file is
                // determined
                DwarfParser dwarfParser = getDwarfParser();
                dwarfParser.parse(execContext, imageSymbol, connection, monitor.newSubMonitor(5),
                        doDemandLoading);

                return imageSymbol;
            }
            finally
            {
                monitor.done();
            }
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Subclasses supply the platform's DWARF parser. It is called once per full parse, after all
     * ELF sections have been processed.
     */
    protected abstract DwarfParser getDwarfParser() throws DebugException, IOException;
      
    /**
     * This must not return null. parseImage calls it only when a symbol table section exists.
     */
    @NonNull
    protected abstract IElfSymbolProcessor getSymbolProcessor(IConnection connection, IElfFile inFile, IElfSection symbolSection, IAddress baseAddress,
            IImageSymbol imageSymbol, IScopeSymbol elfSymbolsSymbol) throws DebugException;
    
    
    /**
     * This collects every DT_NEEDED name from each dynamic section into the image symbol's
     * dependency list.
     */
    private void processDynamicSection(IConnection connection, IImageSymbol imageSymbol)
            throws DebugException, IOException
    {
        // Process every dynamic section
        for (IElfSection section : inFile.getSections())
        {
            // Section type 6 is a dynamic section
            if (section.getType() == 0x6)
            {
                // We have a dynamic section to process
                long link = section.getLink();

                // lookup section
                IElfSection stringSection = findSectionByIndex(link);

                if (stringSection != null)
                {
                    ELFStringTable stringTable = new ELFStringTable(stringSection);

                    List<ELFDynamicSymbol> symbols = inFile.processDynamicSection(section, baseAddress);

                    // Now loop through the returned symbols and parse for what
                    // we want
                    for (ELFDynamicSymbol symbol : symbols)
                    {
                        // Get the symbol tag
                        int tag = symbol.getTag();

                        if (tag == 1)
                        {
                            // This is a DT_NEEDED entry (library dependency)
                            ELFDynamicValueSymbol valueSymbol = (ELFDynamicValueSymbol) symbol;

                            List<IDynamicLibraryDependency> dependencies;

                            // Existing dependencies are appended to, so entries from several
                            // dynamic sections accumulate into one list.
                            if (imageSymbol.hasDependencies())
                            {
                                // Already has dependencies
                                dependencies = imageSymbol.getDependencies();
                            }
                            else
                            {
                                dependencies = new ArrayList<>();
                            }

                            // Add the dependency
                            dependencies.add(new ELFDynamicLibraryDependency(connection, stringTable
                                    .getString(valueSymbol.getValue())));

                            imageSymbol.setDependencies(dependencies);
                        }
                    }
                }

            }
        }
    }

    /**
     * Section link fields are header indexes, so this relies on getSections iterating in header
     * order. A link past the last section gives null, and the caller then skips that dynamic
     * section.
     */
    private IElfSection findSectionByIndex(long link)
    {
        int index = 0;
        for (IElfSection section : inFile.getSections())
        {
            if (index == link)
            {
                return section;
            }
            index++;
        }
        return null;
    }

    /**
     * This creates a section symbol for each section classified as CODE, RW or ZI, and skips every
     * other section.
     */
    private void processElfSections(ISymbolFactory symbolFactory, IScopeSymbol imageSymbol)
        throws DebugException
    {
        // Loop through the sections and process them for the possibles we need
        for (IElfSection section : inFile.getSections())
        {
            SymbolProperties.SectionType type = SymbolProperties.SectionType.OTHER;

            if ((section.getType() & 9) != 0 && section.getType() != 8)
            {
                // Get the flags for the section
                long flags = section.getFlags();

                if ((flags & 6) == 6)
                {
                    // Marked as alloc and exec
                    type = SymbolProperties.SectionType.CODE;
                }
                else if ((flags & 3) == 3)
                {
                    // Marked as data
                    type = SymbolProperties.SectionType.RW;
                }
            }
            else if ((section.getType() & 8) != 0)
            {
                // NOBITS section, either uninitialized data or its not a
                // loadable section
                long flags = section.getFlags();

                if ((flags & 3) == 3)
                {
                    // Marked as data
                    type = SymbolProperties.SectionType.ZI;
                }
            }

            if (type != SymbolProperties.SectionType.OTHER)
            {
                IAddress start = baseAddress.addOffset(section.getAddress());
                IAddress end = null;

                // Range ends are inclusive, so a section at 0x1000 of size 0x20 spans 0x1000 to
                // 0x101F, and a zero-size section covers just its start address.
                if (section.getSize() > 0)
                {
                    end = start.addOffset(section.getSize() - 1);
                }
                else
                {
                    end = start;
                }

                String sectionName = section.name();

                List<IAddressRange> ranges = new ArrayList<>();
                ranges.add(AddressRangeFactory.getAddressRange(start, end));
                IElfSectionSymbol sectionSymbol = symbolFactory.createElfSectionSymbol(
                        imageSymbol, sectionName, ranges);
                sectionSymbol.setBaseAddress(start);
                sectionSymbol.setElfType(type);
            }
        }
    }

    /**
     * Registers the ELF memory access with the handler manager
     * 
     * @param image
     *            the image file we are reading
     * @param manager
     *            the memory access manager
     * @param imageSymbol
     *            the symbol
     */
    private void registerMemoryAccessHandlers(File image, IMemoryHandlerManager manager,
            IImageSymbol imageSymbol) throws DebugException, IOException
    {
        // Loop through the sections and process them for the possibles we need
        for (IElfSection section : inFile.getSections())
        {
            // Each handler covers base plus section address for the section's size, and serves
            // reads from that section's bytes in the file.
            if ((section.getType() & 1) != 0)
            {
                // A PROGBITS section
                if (section.getSize() > 0)
                {
                    // Get the flags for the section
                    long flags = section.getFlags();

                    if ((flags & 3) == 2)
                    {
                        // Allocated but not writable
                        IAddressRange range = AddressRangeFactory.getAddressRange(baseAddress.addOffset(section.getAddress()),
                                section.getSize());
                        // The cast assumes every section from inFile is an ELFSection.
                        IELFBuffer buffer = new ELFBuffer(inFile.getReader().getSection(
                                ((ELFSection) section).getHeader()));
                        ITargetMemoryAccess handler = new ELFMemoryAccess(range.getStart(), buffer);
                        manager.addHandler(range, handler, imageSymbol,
                                IMemoryHandlerManager.MemoryOp.READ);

                    }
                }
            }
        }
    }

    /**
     * Create an image symbol based on the ELF file
     * 
     * @param symbolFactory
     *            the symbol factory to use to create the symbol
     * @param root
     *            our parent symbol for our image symbol
     * @param image
     *            the image file being parsed
     * @param baseAddress
     *            the base address of the image
     * @return the image symbol
     * @throws DebugException
     */
    private IImageSymbol createImageSymbol(ISymbolFactory symbolFactory, IScopeSymbol root,
            File image, IAddress baseAddress) throws DebugException
    {
        // Ranges cover each loadable segment at base plus virtual address. They use the in-memory
        // size, so zero-filled parts beyond the file data are included.
        List<IAddressRange> ranges = new ArrayList<>();
        for (IElfSegment segment : inFile.getSegments())
        {
            if ((segment.getType() & 1) != 0)
            {
                ranges.add(AddressRangeFactory.getAddressRange(baseAddress.addOffset(segment.getVirtualAddress()),
                        segment.getSizeInMemory()));
            }
        }

        IImageSymbol.ImageKind imageKind;

        // This mapping mirrors the type checks in parseImage, so NONE cannot come from the full
        // parse because other types are rejected first.
        switch (inFile.ehdr.getType())
        {
            case 1:
                imageKind = IImageSymbol.ImageKind.RELOCATABLE_OBJECT;
                break;
            case 3:
                imageKind = IImageSymbol.ImageKind.SHARED_OBJECT;
                break;
            case 2:
                imageKind = IImageSymbol.ImageKind.EXECUTABLE;
                break;
            default:
                imageKind = IImageSymbol.ImageKind.NONE;
                break;
        }

        IImageSymbol imageSymbol = symbolFactory.createImageSymbol(root, image.getPath(), ranges, imageKind);

        // Set the entry point
        IAddress entryPoint = inFile.getExecutionAddress(baseAddress);
        // The entry address is left unset when the file gives none.
        if (entryPoint != null)
        {
            imageSymbol.setEntryAddress(entryPoint);
        }

        imageSymbol.setBaseAddress(baseAddress);

        return imageSymbol;
    }

    /**
     * Creates the symbol holding the image symbols
     * 
     * @param symbolFactory
     *            the symbol factory to use to create the symbol
     * @param parentSymbol
     *            the symbol to add the image symbols to
     * @return the created scope symbol
     */
    public static IScopeSymbol createImageSymbolsSymbol(ISymbolFactory symbolFactory,
            IScopeSymbol parentSymbol) throws DebugException
    {
        return symbolFactory.createImageSymbolsSymbol(parentSymbol, null, null);
    }

    /**
     * Create a scope symbol for the ELF file symbol
     * 
     * @param symbolFactory
     *            the symbol factory to use to create the scope
     * @param root
     *            our parent symbol
     * @param symtab
     *            unused
     * @param name
     *            the file name
     * @param symbol
     *            the symbol information
     * @return a IScopeSymbol for our symbol
     * @throws DebugException
     */
    public static IScopeSymbol createFileSymbol(ISymbolFactory symbolFactory, IScopeSymbol root, int symtab, String name,
            IInternalElfSymbol symbol) throws DebugException
    {
        // Only the name is used here, and the symbol argument is ignored as well as symtab.
        return symbolFactory.createFileSymbol(root, name, null);
    }

    /**
     * Create an object symbol
     * 
     * @param symbolFactory
     *            the factory used to create the symbol
     * @param parent
     *            the parent of the symbol
     * @param objectAddress
     *            the address of the object
     * @param symType
     *            the symbol type
     * @param symbolName
     *            the symbol name
     * @param symbol
     *            a representation of the symbol to create
     * @param pltRange
     *            the range containing a PLT or null if not required
     */
    public static void createObjectSymbol(ISymbolFactory symbolFactory, IScopeSymbol parent,
            IAddress objectAddress, int symType, String symbolName, IInternalElfSymbol symbol,
            IAddressRange pltRange) throws DebugException
    {
        IAddressRangeScopeSymbol createdSymbol;

        // Create the object
        if ((pltRange != null) && pltRange.contains(objectAddress))
        {   
            // PLT entries ignore the ELF symbol size and get a range with no length, starting at
            // their address.
            IAddressRange range = AddressRangeFactory.getAddressRange(objectAddress, null);         
            List<IAddressRange> ranges = Collections.singletonList(range);

            // We are in the PLT range so create a PLT symbol rather than a code
            // or data symbol
            createdSymbol = symbolFactory.createPltObjectSymbol(parent, symbolName, ranges);
        }
        else
        {
            // Symbols outside the PLT use the size recorded in the ELF symbol.
            IAddressRange range = AddressRangeFactory.getAddressRange(objectAddress, symbol.getSize());
            List<IAddressRange> ranges = Collections.singletonList(range);
            createdSymbol = symbolFactory.createSymbol(parent, symType, symbolName, ranges).asAddressRangeScopeSymbol();
        }

        // Set the address
        createdSymbol.setBaseAddress(objectAddress);

        // Visibility is only set on object symbols. Bindings other than 0, 1 and 2 leave the
        // factory's defaults.
        if (createdSymbol.isObjectSymbol())
        {
            IObjectSymbol obj = createdSymbol.asObjectSymbol();

            // Set visibility
            switch (symbol.getBinding())
            {
                case IInternalElfSymbol.STB_LOCAL:
                    obj.setVisibility(Visibility.LOCAL);
                    obj.setExternal(false);
                    break;
                case IInternalElfSymbol.STB_WEAK:
                case IInternalElfSymbol.STB_GLOBAL:
                    obj.setVisibility(Visibility.EXPORTED);
                    obj.setExternal(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Closes any resources used by the parser.
     */
    @Override
    public void cleanup() throws IOException
    {
        if (inFile != null)
        {
            inFile.close();
        }
    }
}
