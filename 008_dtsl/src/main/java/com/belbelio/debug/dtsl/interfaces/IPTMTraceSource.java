/*
 * Adds return stack control and a data-barrier waypoint query to core trace sources.
 */
package com.belbelio.debug.dtsl.interfaces;

public interface IPTMTraceSource extends IARMCoreTraceSource {

	void    setReturnStackEnabled(boolean enabled);
	boolean returnStackEnabled();
	boolean dataBarriersAreWaypoints();
	
}
