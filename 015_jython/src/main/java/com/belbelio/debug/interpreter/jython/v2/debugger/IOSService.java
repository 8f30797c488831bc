/*
 * Declares operating-system awareness controls: switching log capture, OS support and stopping on
 * shared-library events on or off, and reading log lines, the OS support state, the OS version and
 * the loaded modules.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModule;

import java.util.List;

public interface IOSService
{
	public void setLogcapture(boolean enabled) throws DebugException;

	public String getLogLine() throws DebugException;

	public void setOSSupport(boolean enabled) throws DebugException;

	public String getOSSupport() throws DebugException;

	public void setStopOnSoLibEvents(boolean enabled) throws DebugException;

	public String getOSVersion() throws DebugException;

	public List<IOSModule> getModules() throws DebugException;
}
