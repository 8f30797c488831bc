package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.targetaccess.device.ITargetRegisterServices;

/**
 * Ignores both arguments, so either may be null.
 */
class DefaultDebugPrivilegeChecker implements IDebugPrivilegeChecker
{
    @Override
    public boolean isSecureDebugEnabled(ITargetRegisterServices regAccess, IExecutionContextSupport execContextSupport) {
        // Secure debug is always assumed permitted; no registers are checked
        return true;
    }
}
