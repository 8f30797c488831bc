package com.belbelio.debug.dtsl;

/**
 * Extension of IARMCoreTraceSource that has ETM tracing features
 */
public interface IETMTraceSource extends IARMCoreTraceSource
{
	/**
	 * Get the width of the trace port.
	 * @return width value (1, 4, 8, 16, 24 or 32)
	 */
	int getPortWidth();
	/**
	 * Check whether the trace source supports data trace (data address trace and/or data value trace)
	 * @return whether data trace is supported
	 */
	boolean hasDataTrace();
	/**
	 * Check whether the trace source supports data address trace
	 * @return whether data address trace is supported
	 */
	boolean hasDataAddressTrace();
	/**
	 * Check whether the trace source supports data value trace
	 * @return whether data value trace is supported
	 */
	boolean hasDataValueTrace();
	/**
	 * Check whether the trace source supports data-only mode.
	 * Data-only mode just generates data address and data value packets, with no instruction trace.
	 * @return whether the trace source can produce data-only
	 */
	boolean hasDataOnlyMode();
	
	/**
	 * Enable or disable data trace.
	 * @param enabled New value for whether data trace is enabled
	 * @throws DTSLException can throw things like RDDIException
	 */
	void setDataTraceEnabled(boolean enabled) throws DTSLException;
	/**
	 * Query whether data trace is enabled
	 * @return whether the trace source has data trace enabled
	 */
	boolean dataTraceEnabled();
	/**
	 * Enable or disable data address trace.
	 * @param enabled New value for whether data address trace is enabled	
	 * @throws DTSLException can throw things like RDDIException
	 */
	void setDataAddressTraceEnabled(boolean enabled) throws DTSLException;
	/**
	 * Query whether data address trace is enabled
	 * @return whether the trace source has data address trace enabled
	 */
	boolean dataAddressTraceEnabled();
	/**
	 * Enable or disable data value trace.
	 * @param enabled New value for whether data value trace is enabled	
	 * @throws DTSLException can throw things like RDDIException
	 */
	void setDataValueTraceEnabled(boolean enabled) throws DTSLException;
	/**
	 * Query whether data value trace is enabled
	 * @return whether the trace source has data value trace enabled
	 */
	boolean dataValueTraceEnabled();
	
	/**
	 * Enable/disable the data-only trace mode.
	 * @param enabled New value for whether data-only trace is enabled	
	 * @throws DTSLException can throw things like RDDIException
	 */
	void setDataOnly(boolean enabled) throws DTSLException;

	/**
	 * Check whether the data-only trace mode is enabled.
	 * @return whether the trace source has data-only trace enabled
	 */
	boolean dataOnlyModeEnabled();
	
	/**
	 * Some CPUs have a different branch packet encoding that needs to be used with some CoreSight components to marshall trace properly.
	 * Check whether this packet encoding is supported and in use.
	 * @return whether the this source uses the alternative branch packet encoding.
	 */
	boolean hasAlternativeBranchPacketEncoding();

}
