package com.belbelio.productconfig;

/*
 * Stand-in for the product's licence service, which this machine lacks. It always refuses: no
 * key, setting, date or class passes obtainLicenseGrant.
 */

import java.util.Set;

public class DebuggerConfig {

    /**
     * @return false: this product is not a toolkit edition
     */
    public boolean isToolkit() {
        return false;
    }

    /**
     * Asks the licence service for a licence.
     *
     * @param connectionTypes the connection types the licence must cover
     * @param isV8 whether the target has an ARMv8 architecture
     * @param toolkitOverride a toolkit name that overrides the product's, or null
     * @return never
     * @throws LicenseException always: no licence can be had here
     */
    public ILicenseGrant obtainLicenseGrant(Set<String> connectionTypes, boolean isV8, String toolkitOverride)
            throws LicenseException {
        throw new LicenseException("No licence is available for connection types " + connectionTypes);
    }
}
