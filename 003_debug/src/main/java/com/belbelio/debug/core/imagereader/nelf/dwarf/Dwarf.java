package com.belbelio.debug.core.imagereader.nelf.dwarf;

/**
 * The ELF sections that hold the debug information that the DWARF parser reads.
 */
public final class Dwarf
{
    public static final String[] DWARF_SCNNAMES = {
        ".debug_abbrev", ".debug_aranges", ".debug_frame", ".debug_info", ".debug_line", ".debug_loc",
        ".debug_macinfo", ".debug_pubnames", ".debug_ranges", ".debug_str", ".debug_typenames", ".debug_types",
        ".eh_frame", ".ARM.attributes",
    };

    private Dwarf()
    {
    }
}
