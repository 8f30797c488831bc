package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

// API extensions for trace sources that can support data trace

public interface ITraceSourceWithDataTrace extends ITraceSource
							{
	// ------------------------------------------------------------------
	// feature queries
	// ------------------------------------------------------------------
	boolean	hasDataTrace();
	/**
	 * Feature queries; check them before calling the matching setters below, which may throw
	 * DTSLException.
	 */
	boolean	hasDataAddressTrace();
	boolean	hasDataValueTrace();
	boolean	hasDataOnlyMode();

	// ------------------------------------------------------------------
	// data trace configuration
	// ------------------------------------------------------------------
	void	setDataTraceEnabled(boolean enabled) throws DTSLException;		// enables data address and data value constituent flags
	/**
	 * setDataTraceEnabled also sets the address and value flags, so read those flags back rather
	 * than treating them as independent.
	 */
	boolean	dataTraceEnabled();

	void	setDataAddressTraceEnabled(boolean enabled) throws DTSLException;
	boolean	dataAddressTraceEnabled();

	void	setDataValueTraceEnabled(boolean enabled) throws DTSLException;
	boolean	dataValueTraceEnabled();

	void	setDataOnly(boolean trace_data_only) throws DTSLException;
	boolean	dataOnlyModeEnabled();
}
