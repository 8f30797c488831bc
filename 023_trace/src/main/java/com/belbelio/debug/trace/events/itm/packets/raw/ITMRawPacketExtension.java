package com.belbelio.debug.trace.events.itm.packets.raw;

/**
 * Extension packet
 */
public class ITMRawPacketExtension implements ITMRawPacket {

    /**
     * The SH flag of the extension packet
     */
    public final boolean m_sh;

    /**
     * The extension payload
     */
    public final int m_ex;

    public ITMRawPacketExtension(boolean sh, int ex) {
        m_sh = sh;
        m_ex = ex;
    }

    @Override
    public String toString() {
        // This is not a source packet and has no pretty(); toString gives e.g. "Extension sh true
        // ex 5".
        return String.format("Extension sh %b ex %d", m_sh, m_ex);
    }
}
