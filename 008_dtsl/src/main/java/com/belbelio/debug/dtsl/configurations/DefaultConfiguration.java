package com.belbelio.debug.dtsl.configurations;

import com.belbelio.debug.dtsl.configurations.options.Options;
import com.belbelio.debug.dtsl.impl.IRootConnection;

/**
 * This is the default configuration class assigned to DeviceConnection
 * objects until the configuration of a platform is determined. It is
 * a special case of the IConfiguration object and should not be accessed
 * by client code.
 */
public class DefaultConfiguration extends ConfigurationBase {

	public DefaultConfiguration(IRootConnection root) {
		super(root);
	}
	
	@Override
	public Options getOptions() {
		// Always empty, so no options are offered until a platform configuration replaces this
		// one.
		return Options.emptyOptions();
	}
}
