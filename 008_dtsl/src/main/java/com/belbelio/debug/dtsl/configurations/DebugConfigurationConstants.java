/*
 * String keys for standard connection options and for the property that lists configuration items.
 */
package com.belbelio.debug.dtsl.configurations;

public class DebugConfigurationConstants {
	
	// Standard Options
    public static final String MINIMAL_CONNECT = "MinimalConnect";
    public static final String SYS_RESET_ON_INIT_CONNECT = "SRSTOnConnect";
    public static final String TAP_RESET_ON_INIT_CONNECT = "TRSTOnConnect";

    // Config property constants
    public static final String CONFIG_ITEMS_LIST = "CONFIG_ITEMS";
}
