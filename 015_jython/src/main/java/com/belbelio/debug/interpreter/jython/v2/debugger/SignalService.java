/*
 * Exposes the target's signal control to scripts for one execution context: listing signal ids,
 * asking whether a signal can be modified, and reading or setting whether execution stops when it
 * arrives. Each call fetches the signal control anew from the connection, and callers get a proxy
 * built by create.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.signals.ISignal;

import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

public class SignalService extends PerExecutionContext implements ISignalService {

    SignalService(ExecutionContext executionContextObject) {
        super(executionContextObject);
    }

    /**
     * Every ISignalService call on the returned proxy passes through an EngineTaskSubmitter
     * handler around this instance.
     */
    static ISignalService create(ExecutionContext executionContextObject) {
        SignalService ss = new SignalService(executionContextObject);
        return (ISignalService) Proxy.newProxyInstance(Debugger.class.getClassLoader(), new Class[] { ISignalService.class },
                new EngineTaskSubmitter(ss));
    }

    @Override
    public String[] listSignals() throws DebugException {

        List<String> result = new LinkedList<String>();
        // Only the signal ids are returned, in the order the signal control lists them.
        for (ISignal sig : getConnection().getSignalControl().listSignals()) {
            result.add(sig.getId());
        }

        return result.toArray(new String[0]);
    }

    @Override
    public boolean canModifySignal(String name) throws DebugException {
        return getConnection().getSignalControl().getSignal(name).canModify();
    }

    @Override
    public void setStopOnSignal(String name, boolean stop) throws DebugException {
        // Setting passes this service's execution context, while getStopOnSignal reads the flag
        // without one.
        getConnection().getSignalControl().getSignal(name).setStopOnSignal(stop, executionContext);
    }

    @Override
    public boolean getStopOnSignal(String name) throws DebugException {
        return getConnection().getSignalControl().getSignal(name).stopOnSignal();
    }

}
