/*
 * Register services a target device provides: looking registers up by path, reading and writing
 * their values as raw bytes per execution context, clearing cached values of coprocessor or core
 * registers, and reading or writing memory-mapped registers.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Register related services provided by the target device.
 * 
 */
public interface ITargetRegisterServices {

    IRegister getRegister(String path) throws DebugException;
    
    byte[] getRegisterValue(Register r , IExecutionContext context) throws DebugException;
    
    void setRegisterValue(Register r, byte[] bytes, IExecutionContext context)
        throws RegisterException, DebugException;
    
    void clearCPRegsCache(IExecutionContext context);
    
    void clearCoreRegsCacheValue(IExecutionContext context, IRegister reg);
    
    byte[] readMemRegister(IExecutionContext context, MemoryMappedRegister mmreg) throws MemoryException,DebugException;
    
    /**
     * Unlike readMemRegister, the write takes the address and irpc directly rather than a
     * MemoryMappedRegister.
     */
    void writeMemRegister(IExecutionContext context, IAddress address, int irpc, byte[] value) throws MemoryException, DebugException;
}
