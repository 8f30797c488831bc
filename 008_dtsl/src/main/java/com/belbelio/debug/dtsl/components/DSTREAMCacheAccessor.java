/*
 * Memory accessor that reads a cache RAM through the device. Every rule becomes 6, and every page
 * carries the RAM's id from the InternalRAMMapper above its low 24 bits. Read failures are
 * replaced by a cache-debug-mode error.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.rddi.RDDI_ACC_SIZE;

public class DSTREAMCacheAccessor extends DeviceMemoryAccessor {
    private static final int INVALID_ID = -1;

    private final InternalRAMMapper m_mapper;
    private int m_id;

    public DSTREAMCacheAccessor(IDevice dev, InternalRAMMapper mapper, String prefix) {
        super(prefix, dev, prefix);
        m_id = INVALID_ID;
        m_mapper = mapper;
    }

    @Override
    public int makeRule(int rule) {
        return 6;
    }

    @Override
    public void memRead(long page, long address, RDDI_ACC_SIZE size, int rule, int count, byte[] pDataOut) throws DTSLException {
        try {
            super.memRead(page, address, size, rule, count, pDataOut);
        }
        catch (DTSLException e) {
            throw new DTSLException(Messages.CACHE_DEBUG_MODE_READ_FAILED.format());
        }
    }

    @Override
    public long makePage(long page) throws DTSLException {
        // RAM id is looked up once and placed above the 24-bit page
        if ( m_id == INVALID_ID )
            m_id = m_mapper.getRAMID(getPrefix());

        // For example, id 3 and page 0x1234567 give 3 << 24 | 0x234567 = 0x3234567; page bits
        // above bit 23 are dropped.
        return m_id << 24 | ( page & 0xFFFFFF);
    }

    public int getID() {
        return m_id;
    }

    /**
     * Overrides the looked-up id; setting INVALID_ID (-1) makes the next makePage query the mapper
     * again.
     */
    public void setID(int id) {
        m_id = id;
    }
}
