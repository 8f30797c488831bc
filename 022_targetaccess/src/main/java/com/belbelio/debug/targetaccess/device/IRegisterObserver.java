/*
 * Callback through which a register write in a given execution context is reported to observers.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public interface IRegisterObserver {
    
    void registerWritten(IRegister register, IExecutionContext context);
    

}
