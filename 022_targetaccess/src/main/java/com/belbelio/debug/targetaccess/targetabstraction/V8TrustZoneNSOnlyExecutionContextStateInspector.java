package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Implementation of execution context state inspector that always returns false in inSecureMode(), for cores that
 * have security extensions but are configured to only present the non-secure execution mode to the debugger.
 *
 */
public class V8TrustZoneNSOnlyExecutionContextStateInspector extends V8BaseExecutionContextStateInspector {

    @Override
    protected boolean inSecureMode(boolean in64BitMode, long cpsrVal, IExecutionContext execContext)
            throws DebugException {
        // Non-secure for every CPSR value and exception level, including EL3 and Monitor mode; no
        // SCR is read, so none is registered.
        return false;
    }

}
