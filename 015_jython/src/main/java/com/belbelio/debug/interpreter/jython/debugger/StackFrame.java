/*
 * Represents one frame of the target's call stack for an execution context and gives access to
 * register and variable services bound to that frame. Frames are built through create, either from
 * the context's top-level frame or from a given engine frame, and each is returned wrapped in an
 * EngineTaskSubmitter proxy. next walks down the stack by asking the connection's stack walker for
 * the following frame and wrapping it the same way.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;

import java.lang.reflect.Proxy;

public class StackFrame extends PerExecutionContext implements IStackFrame
{
    /**
     * The engine frame this object stands for, set at construction; StackFrameRegisterService
     * reads it directly from here.
     */
    com.belbelio.debug.core.interfaces.stack.IStackFrame stackFrame;

    StackFrame(ExecutionContext executionContextObject)
            throws FeatureNotSupportedException, DebugException
    {
        super(executionContextObject);
        stackFrame = getConnection().getStackContext().getTopLevelStackFrame(executionContext);
    }
    
    StackFrame(ExecutionContext executionContextObject, com.belbelio.debug.core.interfaces.stack.IStackFrame stackFrame)
    {
        super(executionContextObject);
        this.stackFrame = stackFrame;
    }

    static IStackFrame create(ExecutionContext ec) throws FeatureNotSupportedException,
            DebugException
    {
        StackFrame sf = new StackFrame(ec);
        return (IStackFrame)Proxy.newProxyInstance(Debugger.class.getClassLoader(),
                new Class<?>[] {IStackFrame.class},
                new EngineTaskSubmitter<StackFrame>(sf));
    }

    static IStackFrame create(ExecutionContext ec, com.belbelio.debug.core.interfaces.stack.IStackFrame stackFrame) throws FeatureNotSupportedException,
    DebugException
    {
        StackFrame sf = new StackFrame(ec, stackFrame);
        return (IStackFrame)Proxy.newProxyInstance(Debugger.class.getClassLoader(),
                new Class<?>[] {IStackFrame.class},
                new EngineTaskSubmitter<StackFrame>(sf));
    }

    public Address getProgramAddress() throws DebugException
    {
        return new Address(stackFrame.getProgramAddress());
    }

    public IRegisterService getRegisterService()
    {
        // Each call builds a new proxied register service bound to this frame instead of reusing
        // an earlier one.
        return StackFrameRegisterService.create(this);
    }

    public IVariableService getVariableService()
    {
        return VariableService.createVarService(this);
    }

    public IStackFrame next() throws DebugException
    {
        IStackWalker walker = getConnection().getStackContext().getStackWalker();
        com.belbelio.debug.core.interfaces.stack.IStackFrame nextStackFrame = walker.nextStackFrame(stackFrame);
        // A null from the walker marks the end of the stack and is returned to the caller as null.
        if (nextStackFrame == null)
            return null;
        else
            return StackFrame.create(getExecutionContext(), nextStackFrame);
    }
}
