/*
 * Identity timestamp mapping: returns each timestamp unchanged and ignores the bit width.
 */
package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.interfaces.ITimestampMapper;

public class NullTimestampMapper implements ITimestampMapper {

    @Override
    public long mapTimestamp( long timestamp, int bitWidth ) {
        return timestamp;
    }

}
