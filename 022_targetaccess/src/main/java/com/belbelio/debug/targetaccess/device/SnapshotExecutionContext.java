/*
 * Device execution context marking a snapshot, with no behaviour of its own.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.dtsl.interfaces.IDevice;

public class SnapshotExecutionContext extends DeviceExecutionContext {

    SnapshotExecutionContext(long id, IDevice device) {
        super(id, device);
    }

}
