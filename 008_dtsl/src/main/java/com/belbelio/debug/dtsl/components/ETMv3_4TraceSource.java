package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ETMv3_4TraceSource extends ETMv3_3TraceSource {

	/**
	 * Constructor for a trace source object with the given stream ID and name.
	 *
	 * @param cfg
	 *            the Configuration from which Device access IP is obtained
	 * @param deviceNo
	 *            the CPU device number
	 * @param streamID
	 *            stream ID of the trace source
	 * @param name
	 *            the name to associate with the trace source
	 */
	public ETMv3_4TraceSource(IConfiguration cfg, int deviceNo, int streamID, String name) throws DTSLException {
		super(cfg, deviceNo, streamID, name);
	}

	@Override
	public boolean hasAlternativeBranchPacketEncoding() {
		// ID register flag for the alternative branch packet encoding
		if ((m_IDReg & ETMRegisters.ETMIDR_ALTERNATIVE_BRANCH_ENCODING) != 0) {
			return true;
		}
		return false;
	}

	@Override
	public Map<String, Integer> getRegisterIDs() {
		return Collections.unmodifiableMap(ETM34_REGS);
	}

	/**
	 * Superclass static initialisation runs first, so ETM3_REGS is already filled when this map
	 * copies it.
	 */
	static final Map<String, Integer> ETM34_REGS = new HashMap<String, Integer>() {
		{
			putAll(ETM3_REGS);
			put("ETMTESSEICR", 124);
		}
	};

}
