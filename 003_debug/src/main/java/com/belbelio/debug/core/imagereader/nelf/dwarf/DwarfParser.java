package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.engine.memory.OverlappingRegionException;
import com.belbelio.debug.core.engine.symbols.ScopedSymbolContext;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.nelf.AllowDwarf4FormsSetting;
import com.belbelio.debug.core.imagereader.nelf.ELFFile;
import com.belbelio.debug.core.imagereader.nelf.dwarf.demand.DwarfDemandLoadParser;
import com.belbelio.debug.core.imagereader.nelf.dwarf.info.DwarfTagParser;
import com.belbelio.debug.core.imagereader.nelf.dwarf.line.LineTable;
import com.belbelio.debug.core.imagereader.nelf.dwarf.stack.DwarfCommonInformationEntry;
import com.belbelio.debug.core.imagereader.nelf.dwarf.stack.DwarfFrameDescriptionEntry;
import com.belbelio.debug.core.imagereader.nelf.dwarf.stack.DwarfStackFrameDecoder;
import com.belbelio.debug.core.imagereader.nelf.dwarf.stack.EHFrameCIE;
import com.belbelio.debug.core.imagereader.nelf.dwarf.stack.EHFrameFDE;
import com.belbelio.debug.core.imagereader.nelf.dwarf.symbols.DwarfSymbolFactory;
import com.belbelio.debug.core.interfaces.Float16;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IElfSection;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationProvider;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.stack.StackFrameDecoderTableProperties;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.IDebugSymbolsSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.IMacroImageTable;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ISymbolDeletionCallback;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.symbols.SymbolPropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.imagereaders.elf.Elf_Ehdr;
import com.belbelio.imagereaders.elf.Elf_Shdr;
import com.belbelio.imagereaders.fileio.IByteBuffer;
import com.belbelio.util.Interner;
import com.belbelio.util.Tuple;
import com.belbelio.util.tree.BulkAllocationRedBlackTree;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides an interface to parse DWARF entries.
 */
@SuppressWarnings("nls")
public abstract class DwarfParser
{
    /**
     * Structure of DWARF v2 and v3 Names Table (.debug_pubnames and .debug_typenames sections).
     */
    static class NameTable
    {
        long                length;         // The length of this set of entries
    }

    /**
     * Structure of DWARF v2 Aranges Table (.debug_aranges section).
     */
    static class AddressTable
    {
        long                length;         // The length of this set of entries
        int                 version;        // DWARF version
        short               addressSize;    // Size of an address on target
    }

    static interface ILocationListEntry
    {
    }

    static class LocationListEntry implements ILocationListEntry
    {
        final long       start;
        final long       end;
        final DwarfBuffer buffer;

        LocationListEntry(long start, long end, DwarfBuffer buffer)
        {
            this.start = start;
            this.end = end;
            this.buffer = buffer;
        }

        /**
         * A pair with both start and end at 0 ends the list; any other pair, even with equal
         * values, is a range.
         */
        boolean isEndOfList()
        {
            // An entry where start & end are both 0 marks the end of the list
            if (start == 0 && end == 0)
            {
                return true;
            }
            return false;
        }

        @Override
        public String toString()
        {
            if (isEndOfList())
            {
                return "End of list";
            }
            else
            {
                return String.format("[0x%x : 0x%x]", start, end);
            }
        }
    }

    static class BaseAddressSelectionEntry implements ILocationListEntry
    {
        final IAddress baseAddress;

        BaseAddressSelectionEntry(IAddress baseAddress)
        {
            this.baseAddress = baseAddress;
        }
    }

    /**
     * Wrapper dealing with an IOException we cannot deal with as this is a deletion callback
     */
    static class FileCloser implements ISymbolDeletionCallback
    {
        private final ELFFile elfFile;

        FileCloser(ELFFile elfFile)
        {
            this.elfFile = elfFile;
        }

        @Override
        public void performActionOnErase()
        {
            try
            {
                elfFile.close();
            }
            catch (IOException e)
            {
                // ignored
            }
        }
    }

    protected Log                                      log = LogFactory.getLog(DwarfParser.class);
    public Float16                                     fp16type = null;

    /**
     * Helper for constructing symbols for DWARF parts of the program-image.
     */
    private DwarfSymbolFactory                         factory = null;

    private final Interner<String>                     macroNameInterner = new Interner<String>();
    private final Interner<String>                     macroValueInterner = new Interner<String>();
    private final Interner<String>                     includeDirInterner = new Interner<String>();

    private final IAddress                             baseAddress;

    private final Map<String, DwarfSection>            dwarfSections = new HashMap<String, DwarfSection>();
    private final BulkAllocationRedBlackTree<LineTable> lineTables = new BulkAllocationRedBlackTree<LineTable>();

    private final ELFFile                              elf;
    private final IArchtitecturalDwarfRegisterNameProvider regNameProvider;
    public final boolean                   sectionAtZero;
    public HashMap<Integer,List<IAddressRange>> addressMap = null;

    private DwarfDemandLoadParser                      debugTypesParser;

    public DwarfParser(ELFFile elf, IAddress baseAddress, IArchtitecturalDwarfRegisterNameProvider regNameProvider) throws IOException, DebugException
    {
        this.elf = elf;
        this.regNameProvider = regNameProvider;
        this.baseAddress = baseAddress;

        Elf_Ehdr ehdr = elf.getReader().getElfHeader();
        IByteBuffer stringTable = elf.getReader().getSection(ehdr.e_shstrndx);

        int index = 0;
        boolean sectionAtZero = false;
        // index must follow the section header order, since elf.getSection is looked up with the
        // same numbering.
        for (Elf_Shdr sectionHeader : elf.getReader().readSectionHeaders())
        {
            String name = sectionHeader.getName(stringTable);
            // Only the first matching name is used. A second section with the same DWARF name
            // replaces the first in the map.
            for (String sectionName : Dwarf.DWARF_SCNNAMES)
            {
                if (name.equals(sectionName))
                {
                    IElfSection section = elf.getSection(index);
                    // skip SHT_NOBITS sections, they have no contents
                    if (section.getType() != 8)
                    {
                        DwarfSection dwarfSection = new DwarfSection(section.contents(), baseAddress, section.getAddress());
                        dwarfSections.put(name, dwarfSection);
                    }
                    break;
                }
            }
            // an allocated (SHF_ALLOC) section at address 0
            if (sectionHeader.sh_addr == 0 && (sectionHeader.sh_flags & 2) != 0)
            {
                sectionAtZero = true;
            }
            index++;
        }
        this.sectionAtZero = sectionAtZero;
    }

    public void parse(IExecutionContext execContext, final IImageSymbol imageSymbol, IConnection connection, IUpdatableProgressMonitor monitor, boolean doDemandLoading) throws DebugException
    {
        // get the symbol controller from the connection
        ISymbolController controller = connection.getSymbolController();

        // create a sub-tree of debug symbols inside which the
        // DWARF tree will be built
        factory = new DwarfSymbolFactory();
        IDebugSymbolsSymbol debugSymbol = factory.createDebugSymbolsSymbol(imageSymbol, null, null);

        // close the file when this sub-tree of symbols is deleted
        debugSymbol.setOnDeletion(new FileCloser(elf));

        // match the lifetime of the macro table we are creating to the image
        IMacroImageTable macroTable = controller.getMacroTable().createMacroImageTable(imageSymbol);

        // symbol context used by the tag parsers
        ScopedSymbolContext context = new ScopedSymbolContext(connection, execContext, imageSymbol);

        // get the setting for which interpretation of DWARF4 forms to use
        boolean allowDwarf4Forms = connection.getSettingsRegistry().findSetting(AllowDwarf4FormsSetting.KEY).getValue();

        // signal monitoring and start
        monitor.start(20);
        try
        {
            // The attributes must be parsed before determineFP16Type, because that method only
            // searches helper symbols when the attributes left fp16type null.
            parseARMAttributes();
            monitor.increment(1);
            determineFP16Type(imageSymbol);
            monitor.increment(1);

            // aranges is not strictly required in order to view DWARF in the debugger, but it allows us to
            // avoid recursing every top-level compilation unit tag when attempting to correlate between an
            // address and a file/line
            parseDebugARanges(monitor.newSubMonitor(4));

            // find and parse any additional type units
            debugTypesParser = new DwarfDemandLoadParser(this, context, dwarfSections, factory, baseAddress, allowDwarf4Forms);
            debugTypesParser.parseDebugTypes(debugSymbol, controller.getSourceLocationTable(), new NullProgressMonitor(), true, macroTable);

            // find and parse our primary Debug Information section - this uses a special parser that
            // will export provisional symbols with demand-load information
            DwarfTagParser parser = new DwarfDemandLoadParser(this, context, dwarfSections, factory, baseAddress, allowDwarf4Forms);
            parser.parseDebugInfo(debugSymbol, controller.getSourceLocationTable(), monitor.newSubMonitor(8), doDemandLoading, macroTable);

            parseDebugFrame(connection.getStackContext().getStackFrameDecoderTable(), imageSymbol, monitor);

            if (!doDemandLoading)
            {
                loadAllSymbols(imageSymbol);
            }
            // This line is only reached on success; the IOException path below leaves the map in
            // place.
            this.addressMap = null; // We are finished with the addressMap so discard it
        }
        catch (IOException e)
        {
            // Every IOException from the stages above surfaces as an ImageReaderException. The
            // monitor is closed either way.
            throw new ImageReaderException(Messages.FAILED_READING_FROM_FILE, e);
        }
        finally
        {
            monitor.done();
        }
    }

    /**
     * We have been asked to fully load this image. The top image symbol is already loaded leaving all child
     * compilation unit symbols as load on demand. Recurse down looking at each child in turn until we have no children left
     */
    private void loadAllSymbols(ISymbol symbol) throws DebugException
    {
        // Make a copy to avoid iteration problems as demand loading will trigger the iterator code
        List<ISymbol> children = new ArrayList<ISymbol>(symbol.findChildSymbols(null));
        for (ISymbol child : children)
        {
            // Call a property get to demand load the children
            child.getProperties();
            // Recursively call ourselves on this child
            loadAllSymbols(child);
        }
    }

    private void determineFP16Type(ISymbol image) throws DebugException
    {
        // find out how FP16 is represented if this code uses it.
        // if there are no attributes then we need to infer which it is.
        if (this.fp16type == null)
        {
            ISymbolFilter helperFinder = new ISymbolFilter()
            {
                @Override
                public boolean returnSymbol(ISymbol symbol)
                        throws DebugException
                {
                    // Only symbols of this kind are matched by name; every other symbol is skipped
                    // but still searched for children.
                    if (symbol.getKind() != SymbolKinds.CODE_OBJECT)
                    {
                        return false;
                    }
                    String name = symbol.getName();
                    if (name.equals("__ARM_common_f2h_arm") ||
                        name.equals("__ARM_common_h2f_arm") ||
                        name.equals("__ARM_common_f2h_thumb") ||
                        name.equals("__ARM_common_h2f_thumb") ||
                        name.equals("__ARM_f2h") ||
                        name.equals("__ARM_h2f"))
                    {
                        // The first matching helper name decides the format, and the filter
                        // records it by setting the outer field.
                        DwarfParser.this.fp16type = Float16.IEEE754R;
                        return true;
                    }
                    else if(name.equals("__ARM_common_f2h_alt_arm") ||
                            name.equals("__ARM_common_h2f_alt_arm") ||
                            name.equals("__ARM_common_f2h_alt_thumb") ||
                            name.equals("__ARM_common_h2f_alt_thumb") ||
                            name.equals("__ARM_f2h_alt") ||
                            name.equals("__ARM_h2f_alt"))
                    {
                        DwarfParser.this.fp16type = Float16.ALTERNATIVE;
                        return true;
                    }
                    return false;
                }

                @Override
                public List<ISymbol> childrenToSearch(ISymbol symbol)
                        throws DebugException
                {
                    return symbol.findChildSymbols(null);
                }
            };

            image.findChildSymbols(helperFinder);
        }
        if (this.fp16type == null)
        {
            // figure out defaults:
            // if there is no attribute set then ACLE default to IEEE754R
            this.fp16type = Float16.IEEE754R;
        }
    }

    private void  parseARMAttributes() throws IOException, ImageReaderException
    {
        DwarfBuffer section = dwarfSections.get(".ARM.attributes"); //$NON-NLS-1$
        if (section == null)
        {
            return;
        }

        // skip the ARM attribute section version number
        section.readUnsignedByte();

        while (section.hasMore())
        {
            long subsectionLength = section.read4UnsignedBytes();
            String vendor = section.readString();
            // A subsection length counts its own 4-byte length field, the vendor name and its NUL.
            // For example, 0x30 with vendor "aeabi" leaves 0x30 - (4 + 5 + 1) = 38 bytes of vendor
            // data.
            DwarfBuffer vendorData = section.readBlock(subsectionLength - (4 + vendor.length() + 1));
            // we only care about the aeabi attributes output
            if (vendor.equals("aeabi"))
            {
                while (vendorData.hasMore())
                {
                    int scope = vendorData.readUnsignedByte();
                    long size = vendorData.read4UnsignedBytes();
                    // Each sub-subsection size includes its 1-byte scope tag and 4-byte size
                    // field. A size of 0x20 leaves 27 bytes of attributes.
                    DwarfBuffer attributes = vendorData.readBlock(size - 5);

                    // handle file attributes only
                    if (scope == 1)
                    {
                        while (attributes.hasMore())
                        {
                            long tag = attributes.readUnsignedLEB128();
                            long value = 0;
                            //read the string value or the int value
                            if (tag == 4 || tag == 5 || tag == 32
                                 || (tag > 32 && (tag % 2) == 1))
                            {
                                attributes.readString();
                            }
                            else
                            {
                                value = attributes.readUnsignedLEB128();
                            }
                            switch ((int)tag)
                            {
                                // Tag_ABI_FP_16bit_format
                                case 0x26:
                                    switch ((int)value)
                                    {
                                        case 1: //IEEE Format
                                            this.fp16type = Float16.IEEE754R;
                                            break;
                                        case 2: //Alternate Format
                                            this.fp16type = Float16.ALTERNATIVE;
                                            break;
                                        default:
                                            // An unrecognised format value clears any earlier
                                            // setting, which leaves the choice to
                                            // determineFP16Type.
                                            this.fp16type = null;
                                            break;
                                    }
                                default:
                                    break;

                            }
                        }
                    }
                }
            }
        }
    }

    protected void parseDebugFrame(IMemoryAreaTable<StackFrameDecoderTableProperties> stackDecoderTable, IImageSymbol imageSymbol, IUpdatableProgressMonitor monitor) throws PropertyException, DebugException, IOException
    {
        // .debug_frame section
        DwarfSection section = dwarfSections.get(".debug_frame");
        // .debug_frame is inserted before .eh_frame. Where both cover a range, the table keeps the
        // .debug_frame decoder, and only the .eh_frame insert hits an overlap.
        parseDwarfFrameInfo(stackDecoderTable, imageSymbol, monitor.newSubMonitor(4), section);

        // .eh_frame section
        section = dwarfSections.get(".eh_frame");
        try
        {
            // Errors from .eh_frame are only logged, so frame data already read from .debug_frame
            // survives.
            parseEhFrameInfo(stackDecoderTable, imageSymbol, new NullProgressMonitor(), section);
        }
        catch(DebugException de)
        {
            // .debug_frame and .eh_frame can describe the same code region
            // If we attempt to add duplicated frames to the table this will
            // throw an exception. Log this as a warning and continue
            log.warn(de.getFormattedMessage(), de);
        }

    }


    private void parseEhFrameInfo(IMemoryAreaTable<StackFrameDecoderTableProperties> stackDecoderTable, IImageSymbol imageSymbol, IUpdatableProgressMonitor monitor, DwarfSection section) throws IOException, ImageReaderException, DebugException
    {
        if (section == null)
        {
            return;
        }

        int offset;
        Map<Integer, EHFrameCIE> cieMap = new HashMap<Integer, EHFrameCIE>();

        offset = 0;
        section.position(offset);

        monitor.start(section.remaining());
        boolean foundOverlapping = false;

        try
        {
            short addressSizeInBytes = (short)(baseAddress.getSizeInBits() / 8);

            while (section.hasMore())
            {
                offset = section.position();
                Tuple<Boolean, Long> headerLength = section.readLength();

                long length = headerLength.tb;

                // A zero length is the .eh_frame terminator, so nothing after it is read.
                if (length == 0)
                {
                    break;
                }

                int nextOffset = section.position() + (int)length;
                // Position of the CIE id / CIE pointer field, i.e. just past the length field.
                // FDEs measure their CIE pointer back from here.
                long ciePos = section.position();
                DwarfBuffer frameBuffer = section.readBlock((int)length);

                long CIEid = frameBuffer.read4UnsignedBytes();

                // In .eh_frame a CIE is marked by id 0; .debug_frame uses 0xffffffff instead.
                if (CIEid == 0)
                {
                    // We have a CIE
                    DwarfBuffer augmentationBuffer = null;
                    short version = frameBuffer.readUnsignedByte();
                    switch (version)
                    {
                    case 1:
                        String augmentation = frameBuffer.readString();
                        long codeAlignmentFactor = frameBuffer.readUnsignedLEB128();
                        long dataAlignmentFactor = frameBuffer.readSignedLEB128();

                        // Return register is encoded as a single byte in version 1
                        long returnAddressRegister = frameBuffer.readUnsignedByte();

                        if (augmentation.length() > 0 && augmentation.charAt(0) == 'z')
                        {
                            long augmentationLength = frameBuffer.readUnsignedLEB128();
                            augmentationBuffer = frameBuffer.readBlock(augmentationLength);
                        }

                        // frameBuffer positions count from the start of this entry's body, so this
                        // is whatever is left of the entry. For example, length 0x14 with the
                        // fields ending at 0x0c leaves 8 bytes of initial instructions.
                        int blockLength = (int)(length - frameBuffer.position());
                        DwarfBuffer initialInstructions = frameBuffer.readBlock(blockLength);

                        EHFrameCIE cie = new EHFrameCIE(version, augmentation, addressSizeInBytes, codeAlignmentFactor, dataAlignmentFactor, returnAddressRegister, augmentationBuffer,
                                      initialInstructions);
                        // Keyed by the offset of the CIE's length field, which is the value an
                        // FDE's pointer resolves to.
                        cieMap.put(offset, cie);
                        break;

                    default:
                        throw new DwarfException(Messages.DWARF_INVALID_FRAME_VERSION.format(".debug_frame", offset, version));
                    }
                }
                else
                {
                    // We must have a FDE, and CIEid is the offset back from the CIE pointer field
                    // to the CIE to use for this FDE
                    long CIEPointer = ciePos - CIEid;

                    EHFrameCIE cie = cieMap.get((int)CIEPointer);

                    // The CIE decodes the initial location using its own pointer encoding; it gets
                    // the section address and the offset just past the 4-byte CIE pointer field,
                    // which is where that encoded value starts.
                    IAddress initialLocation = baseAddress.addOffset(cie.readFDEEncodedData(frameBuffer, section.getSectionAddress(), ciePos + 4));
                    long rangeLength = frameBuffer.read4UnsignedBytes();

                    // Only accept non-empty ranges that do not wrap around
                    if (rangeLength != 0 && rangeLength < 0xffffff00L && initialLocation.compareTo(initialLocation.addOffset(rangeLength)) < 0)
                    {
                        // For augmented FDEs the augmentation data comes before the call data
                        DwarfBuffer augmentationData = null;
                        if (cie.hasAugmentationData())
                        {
                            long augmentationSize = frameBuffer.readUnsignedLEB128();
                            augmentationData = frameBuffer.readBlock(augmentationSize);
                        }

                        // Read the call frame instructions
                        int blockLength = (int)(length - frameBuffer.position());
                        DwarfBuffer instructions = frameBuffer.readBlock(blockLength);

                        IAddressRange range = AddressRangeFactory.getAddressRange(initialLocation, rangeLength);
                        EHFrameFDE fde = new EHFrameFDE((int)CIEPointer, range, instructions, augmentationData, getRegisterNameProvider());

                        DwarfStackFrameDecoder decoder = new DwarfStackFrameDecoder(this, cie, fde);
                        StackFrameDecoderTableProperties properties = new StackFrameDecoderTableProperties();
                        properties.setProperty(StackFrameDecoderTableProperties.DECODER, decoder);
                        properties.setProperty(StackFrameDecoderTableProperties.IMAGE, imageSymbol);
                        try
                        {
                            stackDecoderTable.insert(range, properties);
                        }
                        catch (OverlappingRegionException e)
                        {
                            // Only want to log this once for the frame.
                            if (!foundOverlapping)
                            {
                                log.debug(Messages.DWARF_OVERLAPPING_FRAME, e);
                            }
                            foundOverlapping = true;
                        }
                    }

                }
                // Always resume at the next entry from the header length, so fields left unread in
                // a skipped FDE or CIE do not matter.
                section.position(nextOffset);

                monitor.completed(nextOffset);
            }
        }
        finally
        {
            monitor.done();
        }
    }

    private void parseDwarfFrameInfo(IMemoryAreaTable<StackFrameDecoderTableProperties> stackDecoderTable, IImageSymbol imageSymbol, IUpdatableProgressMonitor monitor, DwarfBuffer section)
                    throws IOException, ImageReaderException, DwarfException, AddressFormatException, PropertyException, DebugException
    {
        boolean foundOverlapping = false;
        if (section == null)
        {
            return;
        }

        int offset;
        Map<Integer, DwarfCommonInformationEntry> cieMap = new HashMap<Integer, DwarfCommonInformationEntry>();
        offset = 0;
        section.position(offset);

        monitor.start(section.remaining());

        try
        {
            while (section.hasMore())
            {
                offset = section.position();
                Tuple<Boolean, Long> headerLength = section.readLength();
                long length = headerLength.tb;
                int nextOffset = section.position() + (int)length;
                DwarfBuffer frameBuffer = section.readBlock((int)length);
                long CIEid = frameBuffer.read4UnsignedBytes();

                if (CIEid == 0xffffffffL)
                {
                    // We have a CIE
                    short version = frameBuffer.readUnsignedByte();
                    String augmentation;
                    short addressSizeInBytes;
                    long codeAlignmentFactor;
                    long dataAlignmentFactor;
                    long returnAddressRegister;
                    DwarfBuffer initialInstructions;

                    switch (version)
                    {
                    case 1:
                        augmentation = frameBuffer.readString();
                        addressSizeInBytes = (short)(baseAddress.getSizeInBits() / 8);
                        codeAlignmentFactor = frameBuffer.readUnsignedLEB128();
                        dataAlignmentFactor = frameBuffer.readSignedLEB128();

                        // Return register is encoded as a single byte in version 1
                        returnAddressRegister = frameBuffer.readUnsignedByte();

                        int blockLength = (int)(length - frameBuffer.position());
                        initialInstructions = frameBuffer.readBlock(blockLength);
                        break;

                    case 3:
                        augmentation = frameBuffer.readString();
                        addressSizeInBytes = (short)(baseAddress.getSizeInBits() / 8);
                        codeAlignmentFactor = frameBuffer.readUnsignedLEB128();
                        dataAlignmentFactor = frameBuffer.readSignedLEB128();
                        returnAddressRegister = frameBuffer.readUnsignedLEB128();

                        blockLength = (int)(length - frameBuffer.position());
                        initialInstructions = frameBuffer.readBlock(blockLength);
                        break;

                    // Version 4 CIEs carry their own address size, followed by a segment selector
                    // size byte that is read and discarded. Versions 1 and 3 take the size from
                    // the image's base address.
                    case 4:
                        augmentation = frameBuffer.readString();
                        addressSizeInBytes = frameBuffer.readUnsignedByte();
                        frameBuffer.readUnsignedByte();
                        codeAlignmentFactor = frameBuffer.readUnsignedLEB128();
                        dataAlignmentFactor = frameBuffer.readSignedLEB128();
                        returnAddressRegister = frameBuffer.readUnsignedLEB128();

                        blockLength = (int)(length - frameBuffer.position());
                        initialInstructions = frameBuffer.readBlock(blockLength);
                        break;

                    default:
                        throw new DwarfException(Messages.DWARF_INVALID_FRAME_VERSION.format(".debug_frame", offset, version));
                    }

                    DwarfCommonInformationEntry cie = new DwarfCommonInformationEntry(version, augmentation, addressSizeInBytes, codeAlignmentFactor, dataAlignmentFactor, returnAddressRegister,
                                    initialInstructions);
                    cieMap.put(offset, cie);
                }
                else
                {
                    // We must have a FDE, the CIEid value is the section offset of its CIE.
                    long CIEPointer = CIEid;

                    // In .debug_frame the FDE's CIE field is an absolute section offset, so it
                    // must equal an earlier CIE's offset in cieMap.
                    DwarfCommonInformationEntry cie = cieMap.get((int)CIEid);

                    IAddress initialLocation = frameBuffer.readAddress(cie.getAddressSizeInBytes());
                    long rangeLength = frameBuffer.readTargetAddressSize(cie.getAddressSizeInBytes());

                    // Only accept non-empty ranges that do not wrap around
                    if (rangeLength != 0 && rangeLength < 0xffffff00L && initialLocation.compareTo(initialLocation.addOffset(rangeLength)) < 0)
                    {
                        // Read the call frame instructions
                        int blockLength = (int)(length - frameBuffer.position());
                        DwarfBuffer instructions = frameBuffer.readBlock(blockLength);

                        IAddressRange range = AddressRangeFactory.getAddressRange(initialLocation, rangeLength);
                        DwarfFrameDescriptionEntry fde = new DwarfFrameDescriptionEntry((int)CIEPointer, range, instructions, getRegisterNameProvider());

                        DwarfStackFrameDecoder decoder = new DwarfStackFrameDecoder(this, cie, fde);
                        StackFrameDecoderTableProperties properties = new StackFrameDecoderTableProperties();
                        properties.setProperty(StackFrameDecoderTableProperties.DECODER, decoder);
                        properties.setProperty(StackFrameDecoderTableProperties.IMAGE, imageSymbol);

                        try
                        {
                            stackDecoderTable.insert(range, properties);
                        }
                        catch (OverlappingRegionException e)
                        {
                            // Only want to log this once for the frame.
                            if (!foundOverlapping)
                            {
                                log.debug(Messages.DWARF_OVERLAPPING_FRAME, e);
                            }
                            foundOverlapping = true;
                        }
                    }
                }

                section.position(nextOffset);
                monitor.completed(nextOffset);
            }
        }
        finally
        {
            monitor.done();
        }
    }

    public LineTable parseDebugLine(IImageSymbol imageSymbol, int startOffset, String compilationDirectory, ISourceLocationTable sourceLocationTable) throws DebugException, IOException
    {
        // Line tables are cached per .debug_line offset, so compilation units that share a
        // stmt_list share one table. A missing section gives a new empty table each call, and that
        // table is not cached.
        LineTable table = lineTables.get(startOffset);
        if (table == null)
        {
            table = new LineTable();

            DwarfBuffer section = dwarfSections.get(".debug_line");
            if (section == null)
            {
                return table;
            }

            // seek to the correct place in the line information
            section.position(startOffset);

            Tuple<Boolean, Long> headerLength = section.readLength();
            DwarfBuffer lineBuffer = section.readBlock(headerLength.tb.intValue());
            table.version = lineBuffer.read2UnsignedBytes();
            switch (table.version)
            {
            case 2:
            case 3:
            case 4:
                break;
            default:
                throw new DwarfException(Messages.DWARF_INVALID_LINE_TABLE_VERSION.format(".debug_line", startOffset, table.version));
            }

            table.headerLength = lineBuffer.read4Or8UnsignedBytes(headerLength.ta);
            // Positions here count from just past the unit length. For example, version (2) plus
            // header_length (4) puts the position at 6; a header_length of 0x30 starts the program
            // at 0x36, and a unit length of 0x100 gives 0x100 - 0x36 = 0xCA bytes of program.
            long lineProgramStart = lineBuffer.position() + table.headerLength;
            long lineProgramLength = headerLength.tb - lineProgramStart;

            table.minimumInstructionLength = lineBuffer.readUnsignedByte();

            // Only version 4 headers have the maximum_operations_per_instruction byte; earlier
            // versions behave as if it were 1.
            if (table.version == 4)
            {
                table.maximumOperationsPerInstruction = lineBuffer.readUnsignedByte();
            }
            else
            {
                table.maximumOperationsPerInstruction = 1;
            }

            table.defaultIsStmt = lineBuffer.readUnsignedByte();
            table.lineBase = lineBuffer.readSignedByte();
            table.lineRange = lineBuffer.readUnsignedByte();
            table.opcodeBase = lineBuffer.readUnsignedByte();

            // extract the lengths of the standard opcodes
            // (There are (table.opcodeBase - 1) to be extracted).
            table.standardOpcodeLengths = new short[table.opcodeBase - 1];
            for (int i = 0; i < table.opcodeBase - 1; i++)
            {
                table.standardOpcodeLengths[i] = lineBuffer.readUnsignedByte();
            }

            // extract the include directories
            {
                // Always add the compilation directory - put it first because directory slot 0 is defined to be used
                // for the file name relative to the compilation directory - e.g. the file in which the main routine
                // was found
                compilationDirectory = includeDirInterner.intern(compilationDirectory);
                table.includeDirectories.add(compilationDirectory);

                String directory;
                // An empty string ends the directory list. Listed directories start at slot 1,
                // after the compilation directory.
                while ((directory = lineBuffer.readString()).length() != 0)
                {
                    directory = includeDirInterner.intern(directory);
                    table.includeDirectories.add(directory);
                }
            }

            // extract the file names into the file name table
            {
                String name;
                while ((name = lineBuffer.readString()).length() != 0)
                {
                    // This is the file's directory index into includeDirectories, where 0 means
                    // the compilation directory.
                    long index = lineBuffer.readUnsignedLEB128(); // DWARF2: Uint
                    long modificationTime = lineBuffer.readUnsignedLEB128(); // DWARF2: Uint
                    long fileLength = lineBuffer.readUnsignedLEB128(); // DWARF2: Uint

                    // Store the file against the line table
                    table.defineFile(sourceLocationTable, imageSymbol, name, index, modificationTime, fileLength);
                }
            }

            // Line number program
            table.instructions = lineBuffer.readBlock((int)lineProgramLength);

            // Insert new table into the line table map - keyed by stmtList offset
            lineTables.put(startOffset, table);
        }

        return table;
    }

    public void parseMacroInformation(IMacroImageTable table, ICompilationUnitSymbol symbol, int startOffset) throws IOException, DebugException
    {
        // section is '.debug_macinfo'
        int offset = startOffset;
        DwarfBuffer section = dwarfSections.get(".debug_macinfo");
        if (section == null)
        {
            return;
        }
        section.position(offset);

        // This reads one compilation unit's list, starting at its own offset and stopping at the
        // first 0 code; the section's later lists are left alone.
        macroLoop: while (section.hasMore())
        {
            offset = section.position();

            int code = section.readUnsignedByte();
            switch (code)
            {
            case 1: // DW_MACINFO_define
                // discard the line number
                section.readUnsignedLEB128();
                String name = section.readString();
                defineMacro(table, symbol, name);
                break;

            case 2: // DW_MACINFO_undef
                // discard the line number
                section.readUnsignedLEB128();
                // just skip undefs (only want the definitions)
                section.readString();
                break;

            case 3: // DW_MACINFO_start_file
                // discard the line number and file index
                section.readUnsignedLEB128();
                section.readUnsignedLEB128();
                break;

            case 4: // DW_MACINFO_end_file
                break;

            case 255: // DW_MACINFO_vendor_ext
                // discard the constant and string
                section.readUnsignedLEB128();
                section.readString();
                break;

            // A 0 code ends this unit's macro list.
            case 0:
                break macroLoop;

            default:
                throw new DwarfException(Messages.DWARF_INVALID_MACRO_CODE.format(".debug_macinfo", offset, code));
            }
        }
    }

    private void defineMacro(IMacroImageTable macroTable, ICompilationUnitSymbol parent, String string) throws DebugException
    {
        // Definitions look like "NAME value" and are split at the first space. For example, "DEBUG
        // 1" gives DEBUG = "1". A string with no space is dropped.
        int index = string.indexOf(' ');
        if (index == -1)
        {
            return;
        }

        String name = string.substring(0, index);
        String value = string.substring(index + 1);

        // skip any macros with parameters
        if (name.indexOf('(') == -1)
        {
            if (value.length() > 0)
            {
                // Interning shares one copy of names and values that repeat across compilation
                // units.
                name = macroNameInterner.intern(name);
                value = macroValueInterner.intern(value);

                // add this definition to the tree
                macroTable.addMacro(parent, name, value);
            }
        }
    }

    /**
     * Parse the '.debug_pubnames' section.
     *
     * There is no content API to the results of this parsing because this information is not required. We can read the link type symbol for a reference from a referrer
     * symbol.
     *
     * @throws IOException when we cannot read from the symbol file.
     * @throws PropertyException
     * @throws DebugException we could not correlate the debug information.
     */
    protected void parseDebugPubnames() throws IOException, PropertyException, DebugException
    {
        int offset;
        DwarfBuffer section = dwarfSections.get(".debug_pubnames");
        if (section == null)
        {
            return;
        }
        offset = 0;
        section.position(offset);

        while (section.hasMore())
        {
            NameTable table = new NameTable();
            Tuple<Boolean, Long> headerLength = section.readLength();
            table.length = headerLength.tb;

            int nextOffset = section.position() + (int)table.length;

            /*
             * Read in the header for this table.
             */
            section.read2UnsignedBytes(); // DWARF2: Half
            // The debug_info offset and length are read only to move past them; this walk collects
            // nothing.
            section.read4Or8UnsignedBytes(headerLength.ta); /* Required to read the header even if unused */
            section.read4Or8UnsignedBytes(headerLength.ta); /* Required to read the header even if unused */

            try
            {
                while (section.hasMore())
                {
                    long entryOffset = section.read4Or8UnsignedBytes(headerLength.ta);
                    // A zero offset ends this set's entries; the walk then jumps to nextOffset to
                    // skip any padding.
                    if (entryOffset == 0)
                    {
                        break;
                    }
                    section.readString();
                }
            }
            catch (BufferUnderflowException e)
            {
                throw e;
            }

            section.position(nextOffset);
        }
    }

    public List<DwarfLocationListEntry> getLocationList(int offset, IAddress baseAddress, int sizeOfAddress) throws DebugException, IOException
    {
        ArrayList<DwarfLocationListEntry> locationListEntries = new ArrayList<DwarfLocationListEntry>();

        // extract the information for the specified block
        DwarfBuffer section = dwarfSections.get(".debug_loc");
        if (section != null)
        {
            section.position(offset);
            // Start and end are offsets from the current base. A base of 0x8000 with start 0x10
            // and end 0x20 gives an entry at 0x8010 that is 0x10 long.
            IAddress currentSelectionEntry = baseAddress;
            while (section.hasMore())
            {
                long end = 0;
                long start;
                switch (sizeOfAddress)
                {
                case 4:
                    start = section.read4UnsignedBytes();
                    // a base address selection entry starts with the largest address offset
                    if (start == 0xffffffffL)
                    {
                        currentSelectionEntry = section.readAddress(4);
                        continue;
                    }
                    end = section.read4UnsignedBytes();
                    break;

                case 8:
                    start = section.read8UnsignedBytes();
                    // a base address selection entry starts with the largest address offset
                    if (start == -1L)
                    {
                        currentSelectionEntry = section.readAddress(8);
                        continue;
                    }
                    end = section.read8UnsignedBytes();
                    break;

                // Only 4- and 8-byte addresses are accepted; any other size throws before anything
                // is read.
                default:
                    throw new DwarfException(Messages.INVALID_ADDRESS_SIZE.format(sizeOfAddress));
                }

                // end of list entry
                if (start == 0 && end == 0)
                {
                    break;
                }
                int length = section.read2UnsignedBytes();
                DwarfBuffer buffer = section.readBlock(length);
                if (end < start)
                {
                    continue;
                }
                locationListEntries.add(new DwarfLocationListEntry(currentSelectionEntry.addOffset(start), end - start, buffer));
            }
        }
        // A missing .debug_loc section gives an empty list rather than null.
        locationListEntries.trimToSize();

        return locationListEntries;
    }

    public DwarfLocationDescription getLocation(int offset, final IAddress baseAddress, final int sizeOfAddress, final IDwarfExpressionCallback callback) throws DebugException, IOException
    {
        // The entries are built before the description, so a bad list throws here rather than
        // later.
        List<DwarfLocationListEntry> locationListEntries = getLocationList(offset, baseAddress, sizeOfAddress);
        return new DwarfLocationDescription(locationListEntries, baseAddress, callback);
    }

    /**
     * Parse the DWARF .debug_typenames information.
     *
     * There is no content API to the results of this parsing because this information is not required. We can read the link type symbol for a reference from a referrer
     * symbol.
     *
     * @throws IOException when we cannot read from the symbol file.
     * @throws ImageReaderException
     */
    protected void parseDebugTypenames() throws IOException, ImageReaderException
    {
        int offset;
        DwarfBuffer section = dwarfSections.get(".debug_typenames");
        if (section == null)
        {
            return;
        }

        offset = 0;
        section.position(offset);
        while (section.hasMore())
        {
            NameTable table = new NameTable();
            Tuple<Boolean, Long> headerLength = section.readLength();
            table.length = headerLength.tb;

            int nextOffset = section.position() + (int)table.length;
            // eat the table name header.
            section.read2UnsignedBytes(); // DWARF2: Half
            // The debug_info offset and length that follow the version are consumed and ignored.
            section.read4Or8UnsignedBytes(headerLength.ta);
            section.read4Or8UnsignedBytes(headerLength.ta);

            while (section.hasMore())
            {
                long entryOffset = section.read4Or8UnsignedBytes(headerLength.ta);
                if (entryOffset == 0)
                {
                    break;
                }
                section.readString();       // name of the type
            }
            section.position(nextOffset);
        }
    }

    protected void parseDebugARanges(IUpdatableProgressMonitor monitor) throws ImageReaderException, AddressFormatException, IOException
    {
        int offset;
        DwarfBuffer section = dwarfSections.get(".debug_aranges");
        if (section == null)
        {
            return;
        }

        addressMap = new HashMap<Integer,List<IAddressRange>>();

        offset = 0;
        section.position(offset);

        monitor.start(section.remaining());
        try
        {
            while (section.hasMore())
            {
                AddressTable table = new AddressTable();

                Tuple<Boolean, Long> headerLength = section.readLength();
                table.length = headerLength.tb.longValue();
                offset = section.position();
                int nextOffset = section.position() + (int)table.length;
                table.version = section.read2UnsignedBytes();
                // only version 2 tables are read, others are skipped
                if (table.version == 2)
                {
                    // The offset and length widths follow ta, so 64-bit units read 8-byte offsets
                    // here.
                    int debugInfoOffset = (int)section.read4Or8UnsignedBytes(headerLength.ta);
                    table.addressSize = section.readUnsignedByte();
                    /* segDescriptorSize = */section.readUnsignedByte();

                    /* The first address descriptor is aligned to twice the address size */
                    int alignedOffset = ((section.position() + table.addressSize * 2 - 1) / (table.addressSize * 2)) * (table.addressSize * 2);
                    section.position(alignedOffset);
                    List<IAddressRange> ranges = new ArrayList<IAddressRange>();
                    while (section.hasMore()) // Skimming through address descriptor list
                    {
                        IAddress address = section.readAddress(table.addressSize);
                        long length = section.readTargetAddressSize(table.addressSize);

                        // Process the address descriptor iff this is not the termination marker
                        // The list of address ranges is terminated by "0,0".
                        if (length == 0 && address.equals(baseAddress))
                        {
                            break; // found "0,0"
                        }

                        // Stop at ranges that wrap around
                        if (address.compareTo(address.addOffset(length)) > 0)
                        {
                            break; // improper ranges.
                        }

                        // A range starting at the image base is only valid if some allocated
                        // section is placed at address 0
                        if (!sectionAtZero && address.equals(baseAddress))
                        {
                            continue;
                        }

                        ranges.add(AddressRangeFactory.getAddressRange(address, length));
                    }
                    if (!ranges.isEmpty())
                    {
                        // keyed by the offset just past the 11-byte compilation unit header
                        addressMap.put(Integer.valueOf(debugInfoOffset + 11), ranges);
                    }
                }
                monitor.completed(nextOffset);
                section.position(nextOffset);
            }
        }
        finally
        {
            monitor.done();
        }
    }

    public static class DwarfSourceLocationProvider implements ISourceLocationProvider
    {
        private final LineTable   lineTable;
        private final IImageSymbol image;
        private final int         stmtList;
        private final int         sizeOfAddress;
        private final boolean     sectionAtZero;

        public DwarfSourceLocationProvider(LineTable lineTable, IImageSymbol image, int stmtList, int sizeOfAddress, boolean sectionAtZero)
        {
            this.lineTable = lineTable;
            this.image = image;
            this.stmtList = stmtList;
            this.sizeOfAddress = sizeOfAddress;
            this.sectionAtZero = sectionAtZero;
        }

        @Override
        public IImageSymbol getImageSymbol()
        {
            return image;
        }

        @Override
        public boolean provideSourceLocations(ISourceLocationTable sourceLocationTable) throws DebugException
        {
            // A new state machine is built on every call, so the line program is evaluated again
            // each time.
            DwarfLineMachine stateMachine = new DwarfLineMachine(lineTable, image, sourceLocationTable, sizeOfAddress, sectionAtZero);
            try
            {
                stateMachine.evaluate();
                return true;
            }
            catch (IOException e)
            {
                // Read failures are reported with the table's stmt_list offset so the bad line
                // table can be found.
                throw new DwarfException(Messages.DWARF_PARSING_ERROR.format(".debug_line", stmtList), e);
            }
        }
    }

    public IArchtitecturalDwarfRegisterNameProvider getRegisterNameProvider()
    {
        return regNameProvider;
    }

    public abstract IStackFrameRegisterRules getInitialRegisterRules(IStackFrame frame, DwarfCommonInformationEntry cie, IArchtitecturalDwarfRegisterNameProvider nameProvider) throws DebugException;

    public void addDebugTypeProperty(ISymbol symbol, SymbolPropertyKey<ITypeSymbol> property, long signature) throws PropertyException, DebugException
    {
        debugTypesParser.setTypeSignatureReferenceProperty(symbol, property, signature);
    }
}
