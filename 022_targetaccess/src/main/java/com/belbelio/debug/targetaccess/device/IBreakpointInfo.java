package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;

/**
 * Provides the breakpoints already installed in the engine.
 * 
 *
 */
public interface IBreakpointInfo {
	/**
	 * Get a software breakpoint identified by its DTSL identifier
	 * 
	 * @param id the breakpoint's id
	 * @return The breakpoint.
	 */
	public IBreakpoint getSoftwareBreakpointById(long id);
	
	/**
	 * Get a hardware breakpoint identified by its DTSL identifier
	 * 
	 * @param id the breakpoint's id
	 * @return The breakpoint.
	 */
	public IBreakpoint getHardwareBreakpointById(long id);
	
	/**
	 * Get the event breakpoint
	 * @param eventName the name of the event
	 * @return The breakpoint.
	 */
	public IBreakpoint getVectorBreakpoint(String eventName);
}
