/*
 * Register service bound to one stack frame: register lookups and the symbol context both come
 * from the frame captured when the service is built.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.lang.reflect.Proxy;

class StackFrameRegisterService extends RegisterService
{
    protected final StackFrame stackFrameObject;
    protected final com.belbelio.debug.core.interfaces.stack.IStackFrame stackFrame;

    StackFrameRegisterService(StackFrame stackFrameObject)
    {
        super(stackFrameObject.getExecutionContext());
        this.stackFrameObject = stackFrameObject;
        this.stackFrame = stackFrameObject.stackFrame;
    }

    /**
     * Callers get the service only through an EngineTaskSubmitter proxy typed on IRegisterService,
     * so only the interface methods can be reached.
     */
    static IRegisterService create(StackFrame stackFrame) {
        RegisterService rs = new StackFrameRegisterService(stackFrame);
        return (IRegisterService)Proxy.newProxyInstance(
                Debugger.class.getClassLoader(),
                new Class<?>[] {IRegisterService.class},
                new EngineTaskSubmitter<RegisterService>(rs));
    }

    StackFrame getStackFrame() {
        return stackFrameObject;
    }

    @Override
    protected IRegister findRegister(String name) throws FeatureNotSupportedException,
    DebugException 
    {
        // A frame with no previous frame uses the plain global lookup. Any other frame first
        // resolves the name globally, then asks the frame to find the register by the resolved
        // register name.
        if(stackFrame.getPreviousStackFrame() == null) {
            return getRegister(name);
        } else {
            return stackFrame.findRegister(getRegister(name).getName());
        }
    }
    
    @Override
    protected ISymbolContext getSymbolContext() throws DebugException
    {
        return stackFrame.getSymbolContext();
    }
}
