package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

/**
 * Trace source implementation for ETMv3.1 trace cores.
 */
public class ETMv3_1TraceSource extends ETMv3TraceSource {

	/**
	 * Constructor for a trace source object with the given name.
	 *
	 * @param cfg
	 *            the Configuration from which Device access IP is
	 *            obtained
	 * @param deviceNo
	 *            the CPU device number
	 * @param name
	 *            the name to associate with the trace source
	 */
	public ETMv3_1TraceSource(IConfiguration cfg, int deviceNo, String name) throws DTSLException {

		super(cfg, deviceNo, name);
	}

	@Override
	public boolean hasSecurityExtensions() {
		// Always reports no security extensions for this version, whatever the hardware exposes.
		return false;
	}

}
