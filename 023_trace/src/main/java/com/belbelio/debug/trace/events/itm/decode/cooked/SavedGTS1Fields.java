/*
 * Holds the low global timestamp bits and clock-change flag for one packet.
 */
package com.belbelio.debug.trace.events.itm.decode.cooked;

class SavedGTS1Fields
{

    public SavedGTS1Fields(int gts_lo, boolean clk_ch)
    {
        m_gts_lo = gts_lo;
        m_clk_ch = clk_ch;
    }

    public final int     m_gts_lo;
    public final boolean m_clk_ch;
}
