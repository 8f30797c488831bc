package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;

/**
 * V7M_CSTPIU - specialisation for Cortex-M profile
 */
public class V7M_CSTPIU extends MProfile_CSTPIU {

    //  --- Constructors ---

    public V7M_CSTPIU(IConfiguration configuration, int deviceNo, String name, IDevice core) throws DTSLException {
    	super(configuration, deviceNo, name, core) ;
    }

    /**
     * Bit 24 is left clear on return, so each call gives one set-then-clear pulse without a
     * separate reset step.
     */
    @Override
    protected void flushFormatter() throws DTSLException {
		// Set, then clear, bit 24 of the register at 0xE0001004
		memRMW32( 0xE0001004L, 0x01000000L, 0x01000000L ) ;
		memRMW32( 0xE0001004L, 0x01000000L, 0L ) ;
    }
}
