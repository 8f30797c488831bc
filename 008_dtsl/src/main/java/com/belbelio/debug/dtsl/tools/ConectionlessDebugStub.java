/*
 * Answers device queries from a parsed platform model rather than a live target. The device count
 * is the size of the platform's device list, and the details for a 1-based device number are
 * appended to builders the caller supplies.
 */
package com.belbelio.debug.dtsl.tools;

import com.belbelio.pce.componentDB.interfaces.IConfigItem;
import com.belbelio.pce.platform.interfaces.IDevice;
import com.belbelio.pce.platform.interfaces.IPlatform;
import com.belbelio.rddi.RDDIException;

class ConectionlessDebugStub {
    private final IPlatform platform;

    public ConectionlessDebugStub(IPlatform platform) {
        this.platform = platform;
    }

    public int getDeviceCount() throws RDDIException {
        return platform.getDevices(false).size();
    }

    public void getDeviceDetails(int deviceNo, StringBuilder pName, StringBuilder pOptions) throws RDDIException {
        // Device numbers are 1-based, so valid values run from 1 to the device count; 0 or count+1
        // raises RDDIException with code 1.
        if (deviceNo < 1 || deviceNo > platform.getDevices(false).size())
            throw new RDDIException(1, "Invalid device");

        IDevice device = platform.getDevices(false).get(deviceNo - 1);
        if (pName != null)
            pName.append(device.getDeviceName());
        if (pOptions != null && device.getConfigOptions() != null) {
            // Values are joined with tabs, and sep starts empty so no tab comes first. For
            // example, options A and B append "A\tB" after anything already in pOptions.
            String sep = "";
            for (IConfigItem option : device.getConfigOptions()) {
                pOptions.append(sep);
                pOptions.append(option.getValue());
                sep = "\t";
            }
        }
    }
}
