package com.belbelio.debug.dtsl;

/**
 * Extension of IARMCoreTraceSource that has PTM tracing features
 */
public interface IPTMTraceSource extends IARMCoreTraceSource
{
	/**
	 * Enable or disable the use of return stacks.
	 * @param enabled	whether return stack should be used
	 */
	void setReturnStackEnabled(boolean enabled);
	/**
	 * 	Check whether the return stack option is set.
	 * @return	whether the return stack is enabled
	 */
	boolean returnStackEnabled();
	/**
	 * Check if data barriers are present in the trace.
	 * @return true if data barriers are waypoints in the trace
	 */
	boolean dataBarriersAreWaypoints();
}
