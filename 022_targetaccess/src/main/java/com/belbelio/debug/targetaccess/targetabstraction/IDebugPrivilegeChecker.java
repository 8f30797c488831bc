/*
 * Decides whether secure debugging is permitted, given register services and execution-context
 * support for the connected target.
 */
package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.targetaccess.device.ITargetRegisterServices;

public interface IDebugPrivilegeChecker
{
    boolean isSecureDebugEnabled(ITargetRegisterServices regAccess, IExecutionContextSupport execContextSupport);
}
