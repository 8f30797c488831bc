package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

import java.util.Optional;

/**
 * Trace Port Interface Unit block.
 */
public class CSTPIU extends CSTPIUBase {

    /**
     * Create a CSTPIU instance.
     *
     * @param configuration
     * @param deviceNo
     * @param name Device name
     * @throws DTSLException
     */
    public CSTPIU(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
        super(configuration, deviceNo, name);
        // A formatter is always attached here, at construction rather than on connect.
        m_formatter = Optional.of(new TPIUTraceFormatter(this));
    }
}
