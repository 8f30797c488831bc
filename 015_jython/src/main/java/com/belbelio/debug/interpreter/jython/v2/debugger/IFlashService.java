/*
 * Declares flash operations for an execution context: loading flash and listing the target's flash
 * devices as IFlashDeviceInfo entries.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.flashprogrammer.IFlashDeviceInfo;

import java.util.List;

public interface IFlashService
{
	void flashLoad() throws DebugException;

	List<IFlashDeviceInfo> getFlashDevices() throws DebugException;
}
