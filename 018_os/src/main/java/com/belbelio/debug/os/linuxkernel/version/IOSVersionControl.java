package com.belbelio.debug.os.linuxkernel.version;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IOSVersion;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSSubControl;

/**
 * Sub-control of the OS layer that exposes the kernel version read from the target.
 */
public interface IOSVersionControl extends IOSSubControl
{
	/**
	 * @return The target kernel version.
	 * @throws DebugException If the target version has not been read or has been cleared. 
	 */
	IOSVersion getVersion() throws DebugException;
}
