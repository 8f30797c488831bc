package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.service.address.descriptions.IAddressInformation;

/**
 * <p>This class records a watchpoint location.</p>
 */
public class WatchpointLocation {

    private final IAddress address;
    private final IAddressInformation information;
    
    /**
     * Package private, so only this package builds locations. Neither argument is checked for
     * null, and the getters return them as given.
     */
    WatchpointLocation(IAddress address, IAddressInformation info) {
        this.address = address;
        this.information = info;
    }
    
    /**
     * @return the address of the watchpoint
     */
    public IAddress getAddress() {
        return this.address;
    }

    /**
     * @return information about the address of the watchpoint.
     */
    public IAddressInformation getAddressInformation() {
        return this.information;
    }

}
