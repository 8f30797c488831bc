package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.ITargetRegisterServices;

/**
 * Checks for debug privileges by checking the DSCR register's SPIDEN bit.
 */
class DSCRDebugPrivilegeChecker implements IDebugPrivilegeChecker
{
    @Override
    public boolean isSecureDebugEnabled(ITargetRegisterServices regAccess, IExecutionContextSupport execContextSupport) {
        boolean secureDbgPermitted = true;  // kept when the DSCR cannot be read
        
        // Secure debug is permitted if bit 16 of the DSCR is clear on at least one core.
        try {
            // With a null accessor or no CP14_DSCR register, the result stays true.
            if (null != regAccess && null != execContextSupport) {
                IRegister dscr = regAccess.getRegister("CP14_DSCR");
                if (null != dscr) {
                    boolean oneCoreHasSPIDEN = false;
                    // With no execution contexts the loop finds nothing and the result is false.
                    for (IExecutionContext context : execContextSupport.listExecutionContexts()) {
                        long value = dscr.getValueAsLong(context);
                        // 0x10000L masks bit 16. For example, a value of 0x00010003 has the bit
                        // set, so that core does not count.
                        if ((value & 0x10000L) == 0) {
                            oneCoreHasSPIDEN = true;
                            break;
                        }
                    }
                    // A DebugException during the loop skips this assignment, so the result stays
                    // true.
                    secureDbgPermitted = oneCoreHasSPIDEN;
                }
            }
        }
        catch (DebugException e) {
            // swallow this
        }
        return secureDbgPermitted;
    }
}
