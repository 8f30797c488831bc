package com.belbelio.debug.core.imagereader.nelf.dwarf.line;

import com.belbelio.debug.core.engine.sources.SourceFileName;
import com.belbelio.debug.core.engine.sources.SourceLocation;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DeltaSourceLocation;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.io.Paths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Implementation of DWARF line tables.
 * <br><br>
 * To reduce memory use, a source location that lies close to the previous
 * key source location (same image and source file, small address and line
 * differences) is not saved in full. Instead, a special source location is saved
 * that refers to the previous key source location and holds the difference from
 * its data.
 * <br><br>
 */
public class LineTable
{
    /// The version stored in the line table header.
    public int version;

    /// The number of bytes after this field to the start of the first byte
    /// of the first instruction after the header.
    public long headerLength;

    /// The size in bytes of the smallest target machine instruction.
    public short minimumInstructionLength;

    /// The maximum number of individual operations that may be encoded in an
    /// instruction.
    public short maximumOperationsPerInstruction;

    /// The initial value of the 'is_stmt' register.
    public short defaultIsStmt;

    /// The minimum (signed) line number increment for a special opcode.
    public short lineBase;

    /// The range of line number increments representable by a single special opcode.
    public short lineRange;

    /// The opcode number of the first special opcode.
    public short opcodeBase;

    /// Array of bytes specifying number of argument operands for each
    /// standard opcode.
    public short[] standardOpcodeLengths;

    /// array of directory names. The first entry in the array specifies
    /// the current directory - followed by include_directories, if supplied
    public final List<String> includeDirectories = new ArrayList<String>();

    /// array of file names.
    public final List<ISourceFileName> fileNames = new ArrayList<ISourceFileName>();

    /// The set of line table instructions for this stream.
    public DwarfBuffer instructions;

    /** The last source location created for this line table. */
    private SourceLocation lastKeyLocation;

    /** The array of ranges to which this line table applies to. */
    private List<IAddressRange> ranges;

    /** The start address of the range being filled. */
    private IAddress rangeStartAddress;

    /**
     * Caches Paths.isAbsolute results per path, because the same include directory strings are
     * tested for every file that uses them.
     */
    private final Map<String, Boolean> path2isAbsolute = new HashMap<String, Boolean>();

    /**
     * Parses available information about a source file name from a line table entry.
     *
     * @param sourceLocationTable the source location table to update.
     * @param image the containing image.
     * @param inName file name.
     * @param index index.
     * @param modificationTime modification time.
     * @param length length.
     * @throws DebugException
     */
    public void defineFile(ISourceLocationTable sourceLocationTable,
            IImageSymbol image,
            String inName,
            long index,
            long modificationTime,
            long length) throws DebugException
    {
        String name = inName;

        // There are three possible cases, which need to be fixed:
        // 1 Path is an absolute path to the source file, easy case
        // 2 Path is relative and index == 0 and the include_directories is the compilation directory
        //    - this needs no patching
        // 3 Path is relative and index > 0 so we need the relative directory appending on to it.
        String includeDirectory = null;
        String compilationDirectory = null;

        // One component for the name, plus one each for an include directory and a compilation
        // directory, so at most three.
        int nameComponentCount = 1;

        // An absolute name, or an index past the end of includeDirectories, leaves the name as the
        // only component.
        if ((index < this.includeDirectories.size()) && (!Paths.isAbsolute(name)))
        {
            // fix the name up
            includeDirectory = this.includeDirectories.get((int)index);
            ++nameComponentCount;

            // Entry 0 is the compilation directory, so it is added only for a relative directory
            // at index 1 or above. Example: name "a.c", index 2 holding "inc" gives components
            // "a.c", "inc", then entry 0.
            if ((index > 0) && !isAbsolute(includeDirectory))
            {
                // need to pre-append include directory to the full compilation path
                compilationDirectory = this.includeDirectories.get(0);
                ++nameComponentCount;
            }
        }

        // Components run from the file name outwards, most specific first.
        List<String> fileNameComponents = new ArrayList<String>(nameComponentCount);
        fileNameComponents.add(name);

        if (includeDirectory != null)
        {
            fileNameComponents.add(includeDirectory);
        }

        if (compilationDirectory != null)
        {
            fileNameComponents.add(compilationDirectory);
        }

        ISourceFileName sf = new SourceFileName(fileNameComponents);
        // Keep the instance the source location table returns rather than the one built here.
        sf = sourceLocationTable.addSourceFile(image, sf);
        // Files are appended in definition order, and getSourceFile reads that order as 1-based,
        // so the first defined file is file 1.
        this.fileNames.add(sf);
    }

    /**
     * Cached form of Paths.isAbsolute; each distinct path is checked once for the life of this
     * line table.
     */
    public final boolean isAbsolute(String path)
    {
        Boolean r = this.path2isAbsolute.get(path);

        if (r == null)
        {
            r = Paths.isAbsolute(path);
            this.path2isAbsolute.put(path, r);
        }

        return r;
    }

    /**
     * Parses a table entry row from the line table and adds the
     * corresponding source location.
     *
     * @param sourceLocationTable
     * @param address
     * @param opIndex
     * @param image
     * @param file
     * @param line
     * @param column
     * @param isStatement true if this row is for a statement
     * @param endSequence
     * @param discriminator
     * @throws DebugException
     */
    public void addRow(
            ISourceLocationTable sourceLocationTable,
            @Nonnull IAddress address,
            long opIndex,
            IImageSymbol image,
            long file,
            long line,
            long column,
            boolean isStatement,
            boolean endSequence,
            long discriminator) throws DebugException
    {
        // Such a row adds no location, and because it returns before the range logic it does not
        // close the open range either.
        if (((line == 1) && (column == 0)) && endSequence)
        {
            return;
        }
        else if (line < 0)
        {
            // Rows with negative line numbers are dropped the same way.
            return;
        }

        // Get the source file matching the file number
        ISourceFileName sourceName = this.getSourceFile(file);

        // A file number with no defined file also adds nothing and leaves range tracking
        // unchanged.
        if (sourceName != null)
        {
            ISourceLocation loc = this.getDelta(
                    image, address, sourceName, (int)line, (int)column, isStatement, endSequence);

            // No delta fits, so this row becomes the new key that later rows are measured from.
            if (loc == null)
            {
                this.lastKeyLocation = new SourceLocation(
                        image, address, sourceName, (int)line, (int)column, isStatement, endSequence);

                loc = this.lastKeyLocation;
            }

            sourceLocationTable.addSourceLocation(loc);

            // The first kept row after an end of sequence opens the next range.
            if (this.rangeStartAddress == null)
            {
                // Start a new range
                this.rangeStartAddress = address;
            }

            if (endSequence)
            {
                // End sequence = address of next instruction, so range end is 1 less.
                if (this.rangeStartAddress.compareTo(address) < 0)
                {
                    // The list is created on first use.
                    if (this.ranges == null)
                    {
                        this.ranges = new ArrayList<IAddressRange>();
                    }

                    this.ranges.add(
                            AddressRangeFactory.getAddressRange(
                                    this.rangeStartAddress, address.addOffset(-1)));
                }

                // Clear start address, ready for the start of the next range
                this.rangeStartAddress = null;
            }
        }

        // else no source file? Cannot create line entry, so just skip it.
    }

    /**
     * Compares the passed values against the values of the last source location.
     *
     * @param image
     * @param address
     * @param sourceName
     * @param line
     * @param column
     * @param isStatement Is the source location a statement?
     * @param endSequence
     * @return Returns a source location that contains the differences to the last source location.
     * The returned source location is only created if all differences fit in range.
     * Returns null if the new source location is unique and no delta source location can be created.
     * @throws AddressFormatException
     */
    private ISourceLocation getDelta(
            ISymbol image, IAddress address, ISourceFileName sourceName, int line, int column,
            boolean isStatement, boolean endSequence) throws AddressFormatException
    {
        // With no key yet, the row must be stored in full.
        if (this.lastKeyLocation == null)
        {
            return null;
        }

        ISymbol lastImage = this.lastKeyLocation.getImage();
        ISourceFileName lastSource = this.lastKeyLocation.getSourceFile();
        int lastLine = this.lastKeyLocation.getLine();
        IAddress lastAddress = this.lastKeyLocation.getAddress();

        // Check if entry refers to the same image and source file.
        if (!(image.equals(lastImage) && sourceName.equals(lastSource)))
        {
            return null;
        }

        // Check if the address difference fits in the delta source location.
        final int addrDiff = (int)address.offsetFrom(lastAddress);
        // Deltas are taken from the last key, not the previous row, so a run of rows stays compact
        // only while it lies within -2048..2047 bytes of its key, the range of a signed 12-bit
        // value.
        if ((addrDiff < -2048) || (addrDiff > 2047))
        {
            return null;
        }

        // Check if the differences in the line values fit in the delta source location.
        int lineDiff = line - lastLine;
        // The line difference must fit a signed 8-bit value, -128..127. Example: key at 0x8000
        // line 10 and a row at 0x8010 line 12 give deltas of +16 and +2.
        if ((lineDiff < -128) || (lineDiff > 127))
        {
            return null;
        }

        // Check if the column fits in the delta source location.
        if (column > 255)
        {
            // Columns above 255 force a full key location; the column is kept as is, not as a
            // difference.
            return null;
        }

        // The delta refers to the current key location rather than copying its image, file,
        // address and line.
        return new DeltaSourceLocation(
                this.lastKeyLocation, addrDiff, lineDiff, column, isStatement, endSequence);
    }

    public DwarfBuffer getInstructions()
    {
        return this.instructions;
    }

    public long getHeaderLength()
    {
        return this.headerLength;
    }

    public short getMinimumInstructionLength()
    {
        return this.minimumInstructionLength;
    }

    public short getMaximumOperationsPerInstruction()
    {
        return this.maximumOperationsPerInstruction;
    }

    public short getDefaultIsStmt()
    {
        return this.defaultIsStmt;
    }

    public short getLineBase()
    {
        return this.lineBase;
    }

    public short getLineRange()
    {
        return this.lineRange;
    }

    public short getOpcodeBase()
    {
        return this.opcodeBase;
    }

    /**
     * Returns the source file name for the given index.
     *
     * @param index
     * @return the name for the given index or null if index is invalid
     */
    public ISourceFileName getSourceFile(long index)
    {
        // index is 1-based; 0 or less yields null

        return (index <= 0) ? null
                : ((index > this.fileNames.size()) ? null
                        : this.fileNames.get((int)index - 1));
    }

    /**
     * Null when no sequence has produced a non-empty range.
     */
    public List<IAddressRange> getRanges()
    {
        return this.ranges;
    }

    /**
     * @return Returns the number of opcodes for this line table.
     */
    public int getStandardOpcodeCount()
    {
        // For a header read per DWARF, this equals opcodeBase - 1, one entry per standard opcode.
        return this.standardOpcodeLengths.length;
    }
}
