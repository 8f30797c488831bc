package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ExceptionLevel;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.IRegisterAccess;
import com.belbelio.debug.targetaccess.device.RegisterBase;

import java.util.Collection;

/**
 * Implementation of execution context state inspector specific for the ARM v8 trust zone enabled architecture. It
 * reads the SCR register to determine if the CPU is in secure state or not, but only if it is not in EL3 mode and only
 * for V8 architecture.
 *
 */
public class V8TrustZoneExecutionContextStateInspector extends V8BaseExecutionContextStateInspector {

    /**
     * Set only by getStateRegisters and read in inSecureMode, so that call must come first, or the
     * SCR read fails with a null reference rather than a DebugException.
     */
    private RegisterBase m_regSCR;

    @Override
    protected boolean inSecureMode(boolean in64BitMode, long cpsrVal, IExecutionContext execContext)
            throws DebugException {
        // AArch32 state: decide from the CPSR mode bits and the SCR
        if (!in64BitMode) {
            // Only the low four bits of the mode field are compared, so Monitor mode value 0x16
            // matches 6.
            if ((cpsrVal & 0xfL) == CPSR_MODE_MONITOR) {
                return true; // Monitor mode is always secure
            }
            // In other modes we need to check the SCR's NS bit to see if we're in secure mode
            try {
                long scrVal = m_regSCR.getValueAsLong(execContext);
                // NS is bit 0 of SCR: clear means secure, set means non-secure.
                if ((scrVal & 0x1) == 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (DebugException e) {
                return false; // Might not be able to get SCR in some situations, secure mode is not possible then
            }
        }
        // Check if we are in EL3, which means we're in secure mode
        ExceptionLevel el = ExceptionLevel.getCurrentExceptionLevel(cpsrVal);
        switch (el) {
        case EL0:
        case EL1:
            // In lower levels we need to check the SCR's NS bit to see if we're in secure mode
            try {
                long scrVal = m_regSCR.getValueAsLong(execContext);
                if ((scrVal & 0x1) == 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (DebugException e) {
                return false; // Might not be able to get SCR in some situations, secure mode is not possible then
            }
        case EL2:
            // If we're in EL2, we must be non-secure
            return false;
        case EL3:
            return true;
        default:
            // The message reports only the low four bits of the CPSR mode.
            throw new DebugException(Messages.UNKNOWN_CPU_MODE.format(cpsrVal & 0xF));
        }
    }

    @Override
    protected Collection<RegisterBase> getStateRegisters(IRegisterAccess registerAccess) throws DebugException {
        Collection<RegisterBase> base = super.getStateRegisters(registerAccess);
        // SCR_EL3 serves both the AArch32 and the AArch64 checks; adding it requires the base
        // collection to accept additions.
        m_regSCR = registerAccess.getRegister(ObanRegisterNames.SCR_EL3.getName());
        base.add(m_regSCR);
        return base;
    }

}
