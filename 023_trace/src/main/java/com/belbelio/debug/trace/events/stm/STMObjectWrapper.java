/*
 * Pairs a decoded STM object with its timestamp in public mutable fields that callers such as
 * STMDataRow read directly.
 */
package com.belbelio.debug.trace.events.stm;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMObject;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMTimestamp;

public class STMObjectWrapper {
    public STMObjectWrapper(STMObject object, STMTimestamp timestamp) {
        this.mObject = object;
        this.mTimestamp = timestamp;
    }

    public STMObject mObject;
    public STMTimestamp mTimestamp;
}
