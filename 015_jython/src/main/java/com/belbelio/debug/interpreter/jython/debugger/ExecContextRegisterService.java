package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.lang.reflect.Proxy;

/**
 * Implementation of {@link IRegisterService} for execution contexts which use the connection localised context.
 */
public class ExecContextRegisterService extends RegisterService {

    protected ExecContextRegisterService(ExecutionContext execContext) {
        super(execContext);
    }

    /**
     * @param execContext the ExecutionContext to which this register service is bound
     * @return a java proxy class for the {@link IRegisterService} interface.
     */
    static IRegisterService create(ExecutionContext execContext) {
        // The proxy makes register lookups run on the engine thread.
        RegisterService rs = new ExecContextRegisterService(execContext);
        return (IRegisterService)Proxy.newProxyInstance(Debugger.class.getClassLoader(),
            new Class[]{IRegisterService.class}, new EngineTaskSubmitter(rs));
    }

    @Override
    protected IRegister findRegister(String name) throws FeatureNotSupportedException, DebugException {
        // Registers are looked up by name directly through getRegister, with no other resolution
        // step.
        return getRegister(name);
    }

    /**
     * {@inheritDoc}
     * <p>This implementation returns the symbol context relative to the connection.
     */
    @Override
    protected ISymbolContext getSymbolContext() throws DebugException {
        // The symbol context comes from the connection for this execution context.
        return getConnection().getSymbolContext(executionContext);
    }
}
