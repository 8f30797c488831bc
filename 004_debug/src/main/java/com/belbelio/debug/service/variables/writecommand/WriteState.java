package com.belbelio.debug.service.variables.writecommand;

import com.belbelio.debug.service.variables.AbstractValue;

/**
 * The progress of writing data to a variable, shared by the commands generated for its locations.
 */
public class WriteState {
    /**
     * The variable written.
     */
    public AbstractValue variable;
    /**
     * The data to write, left aligned.
     */
    public byte[] data;
    /**
     * The number of bits of data written so far.
     */
    public int written;
}
