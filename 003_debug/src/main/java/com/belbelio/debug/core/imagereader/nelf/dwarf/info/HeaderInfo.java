/*
 * Bundles what parsing one unit needs from the shared state: the section buffer, the unit header,
 * the progress monitor, the abbreviation and source-location tables, the line and macro tables,
 * and whether the 64-bit format is used. The copy constructor builds a variant that differs only
 * in its line table, so every other field is the same object in both instances and a change made
 * through one, such as to the abbreviation map, shows through the other.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.info;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.imagereader.nelf.dwarf.line.LineTable;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.symbols.IMacroImageTable;

import java.util.Map;

public class HeaderInfo
{
    private final DwarfBuffer section;
    public final UnitHeader header;
    private final IUpdatableProgressMonitor monitor;
    /**
     * Abbreviation entries keyed by integer, shared by reference with whoever built this object.
     */
    private final Map<Integer, Abbreviation> abbreviationTable;
    private final ISourceLocationTable sourceLocationTable;
    private final LineTable lineTable;
    private final IMacroImageTable macroTable;
    /**
     * Whether the unit uses the 64-bit DWARF format, as passed in by the builder.
     */
    public final boolean is64bit;

    HeaderInfo(DwarfBuffer section, UnitHeader header, IUpdatableProgressMonitor monitor, Map<Integer, Abbreviation> abbreviationTable,
        ISourceLocationTable sourceLocationTable, LineTable lineTable, IMacroImageTable macroTable, boolean format_64bit)
    {
        this.section = section;
        this.header = header;
        this.monitor = monitor;
        this.abbreviationTable = abbreviationTable;
        this.sourceLocationTable = sourceLocationTable;
        this.lineTable = lineTable;
        this.macroTable = macroTable;
        is64bit = format_64bit;
    }

    /**
     * Creates a copy of the given header info that uses a different line table.
     */
    public HeaderInfo(HeaderInfo originalInfo, LineTable newLineTable)
    {
        // Copies references rather than contents, so the section buffer, header and tables stay
        // shared with the original.
        this(originalInfo.section, originalInfo.header, originalInfo.monitor, originalInfo.abbreviationTable,
            originalInfo.sourceLocationTable, newLineTable, originalInfo.getMacroTable(), originalInfo.is64bit);
    }

    public UnitHeader getCompileUnitHeader()
    {
        return header;
    }

    public Map<Integer, Abbreviation> getAbbreviationTable()
    {
        return abbreviationTable;
    }

    public ISourceLocationTable getSourceLocationTable()
    {
        return sourceLocationTable;
    }

    public LineTable getLineTable()
    {
        return lineTable;
    }

    public DwarfBuffer getSection()
    {
        return section;
    }

    public IUpdatableProgressMonitor getMonitor()
    {
        return monitor;
    }

    public IMacroImageTable getMacroTable()
    {
        return macroTable;
    }

}
