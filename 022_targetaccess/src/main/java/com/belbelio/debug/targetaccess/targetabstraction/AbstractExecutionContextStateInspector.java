/*
 * Notifies observers when a register that defines the execution-context state is written. setup
 * asks the subclass for those registers, registers this object as observer on each and asks for
 * them to be prefetched on stop; later writes arrive through registerWritten, which passes the
 * context to every added IStateChangedObserver. setup must run before a write can be reported,
 * because registerWritten reads the register collection it stores.
 */
package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.targetaccess.device.IRegisterAccess;
import com.belbelio.debug.targetaccess.device.IRegisterObserver;
import com.belbelio.debug.targetaccess.device.RegisterBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This is an intermediate class where common functions can be put in.
 */
abstract class AbstractExecutionContextStateInspector implements IRegisterObserver, IExecutionContextStateInspector
{
    protected static final Log m_log = LogFactory.getLog(AbstractExecutionContextStateInspector.class);
    
    /**
     * Created by the first added observer, so null means nobody listens; as a HashSet it holds an
     * observer added twice only once.
     */
    private Set<IStateChangedObserver>  m_observers;
    // Registers whose writes change the execution context state
    private Collection<RegisterBase>    m_stateRegisters;
    
    protected abstract Collection<RegisterBase> getStateRegisters(IRegisterAccess registerAccess) throws DebugException;
    
    @Override
    public void setup(IRegisterAccess registerAccess) throws DebugException {
        
        m_stateRegisters = getStateRegisters(registerAccess);
        
        // add ourself as an Observer on each of these
        for (RegisterBase reg : m_stateRegisters) {
            reg.addObserver(this);
        }
        
        // Request these registers be prefetched on stop
        Collection<IRegister> onStopRegs = new ArrayList<IRegister>();
        onStopRegs.addAll(m_stateRegisters);
        registerAccess.setPrefetchOnStopRegisters(onStopRegs);
    }
    
    @Override
    public synchronized void registerWritten(IRegister reg, IExecutionContext context)
    {
        // Returning early avoids iterating a set that has never been created.
        if (m_observers == null) return;
        if (m_stateRegisters.contains(reg)) {
            for (IStateChangedObserver observer: m_observers) {
                observer.executionContextStateChanged(context);
            }
        }
    }
    
    @Override
    public void addExecutionStateChangedObserver(IStateChangedObserver observer) {
        if (m_observers == null) m_observers = new HashSet<IStateChangedObserver>();
        m_observers.add(observer);
    }
    
}
