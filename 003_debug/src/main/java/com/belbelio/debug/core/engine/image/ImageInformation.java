package com.belbelio.debug.core.engine.image;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.image.IExecSection;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.symbols.IElfSectionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Snapshot of a loaded ELF image: file identity, entry point, code ranges, sections and relocation
 * data, all read once at construction.
 */
public class ImageInformation implements IImageInformation {

    // loaded image filename
    private final String fileName;

    // file path of the loaded image
    private final String filePath;

    // a file object representing the loaded image
    private final File file;

    // the last modified time on the loaded image
    private long lastModifiedTime;

    // name of the image type
    private final String imageType;

    // the entry point of the image
    private final IAddress entryPoint;

    // address ranges of code in the image
    private final List<IAddressRange> ranges;

    // list of ExecSection objects representing the sections in the image
    private List<ExecSection> sections;

    // image byte order, only ELF currently
    private ByteOrder byteOrder;

    // offset the image was loaded at, for demand load
    private final IAddress loadOffset;

    // demand loaded or not
    private final boolean demandLoad;

    // the symbol representing the image
    private IImageSymbol image;

    // per section relocation info
    private List<IImageSectionRelocInformation> sectionOffsetInfo;

    /**
     * @param imageLoaded The file loaded onto the target device
     * @param loadOffset The offset the image was loaded at. Ignored for absolute images
     * @param image The algorithm's representation of the image loaded
     * @param sectionRelocInfo List of relocation information specifying the offsets loaded in each section
     * @param wasRelocatable Documents whether the containing algorithm requires relocation information to be able to
     * update the object debug information
     */
    ImageInformation(IConnection connection, File imageLoaded, boolean demandLoad, IAddress loadOffset,
            IImageSymbol image, List<IImageSectionRelocInformation> sectionRelocInfo, boolean wasRelocatable)
                    throws DebugException {

        // A null file is rejected before any field is set.
        if (imageLoaded == null) {
            throw new DebugException(Messages.UNABLE_TO_READ_IMAGE_INFO);
        }

        fileName = imageLoaded.getName();
        filePath = imageLoaded.getAbsolutePath();

        // Built from the absolute path, so later modification checks do not depend on the working
        // directory.
        file = new File(filePath);
        // Baseline for hasBeenModified. File.lastModified gives 0 when the file cannot be read.
        lastModifiedTime = file.lastModified();

        this.loadOffset = loadOffset;
        this.demandLoad = demandLoad;

        this.sectionOffsetInfo = sectionRelocInfo;

        // The type is always reported as ELF, whatever file was passed.
        this.imageType = "ELF";

        this.image = image;

        sections = new ArrayList<>();

        // Entry point, ranges and byte order stay null unless image is non-null and has at least
        // one image symbol child.
        IAddress entry = null;
        List<IAddressRange> rangelist = null;
        if (image != null) {
            List<ISymbol> imageSymbols = image.findChildSymbols(SymbolFilterFactory.IMAGE_SYMBOLS_FILTER);

            if (!imageSymbols.isEmpty()) {
                // Image symbol found at index 0 in the list
                List<ISymbol> sectionsSymbols = imageSymbols.get(0).findChildSymbols(ExecSection.SECTION_FILTER);

                for (ISymbol s : sectionsSymbols) {
                    IElfSectionSymbol elfSection = s.asElfSectionSymbol();

                    // Sections without ranges are skipped rather than added with a null range.
                    if (elfSection.hasRanges()) {
                        // only the first range of a section is used
                        IAddressRange range = elfSection.getRanges().get(0);

                        // create new ExecSection object and add it to the list, pass in section name and the range
                        sections.add(new ExecSection(elfSection.getName(), range));
                    }
                }

                // These are read from image itself, not from the child symbol used for the
                // sections.
                if (image.hasEntryAddress()) {
                    entry = image.getEntryAddress();
                }

                if (image.hasRanges()) {
                    rangelist = image.getRanges();
                }

                if (image.hasByteOrder()) {
                    this.byteOrder = image.getByteOrder();
                }
            }
        }

        this.entryPoint = entry;
        this.ranges = rangelist;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public String getImageType() {
        return imageType;
    }

    @Override
    public IAddress getEntryPoint() {
        return entryPoint;
    }

    /**
     * Returns the internal list itself; getVirtualSections gives a read-only view of the same
     * list.
     */
    public List<? extends IExecSection> getExecSections() {
        return sections;
    }

    public List<IAddressRange> getAddressRanges() {
        return ranges == null ? Collections.<IAddressRange>emptyList() : Collections.unmodifiableList(ranges);
    }

    public List<ExecSection> getVirtualSections() {
        return Collections.unmodifiableList(sections);
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    /**
     * Stores the new time, so one change is reported once. A second call with no new write returns
     * false.
     */
    @Override
    public boolean hasBeenModified() {
        long newModified = file.lastModified();
        final boolean result = lastModifiedTime != newModified;
        lastModifiedTime = newModified;
        return result;
    }

    @Override
    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    public void setByteOrder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    @Override
    public IAddress getLoadOffset() {
        return loadOffset;
    }

    @Override
    public IImageSymbol getImage() {
        return image;
    }

    @Override
    public boolean demandLoaded() {
        return demandLoad;
    }

    @Override
    public List<IImageSectionRelocInformation> getSectionRelocInformation() {
        // Returned exactly as passed to the constructor, which may be null.
        return sectionOffsetInfo;
    }
}
