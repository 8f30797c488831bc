/*
 * Holds the current stack frame as mutable interpreter state shared with commands.
 */
package com.belbelio.debug.interpreter.jython.interpreter;

import com.belbelio.debug.core.interfaces.interpreter.IInterpreterState;
import com.belbelio.debug.interpreter.jython.v2.debugger.IStackFrame;

public class JythonInternalState implements IInterpreterState
{

    private IStackFrame frame;

    public IStackFrame getCurrentStackFrame()
    {
        // Null until setCurrentStackFrame is first called; each call replaces the previous frame.
        return frame;
    }

    public void setCurrentStackFrame(IStackFrame frame)
    {
        this.frame = frame;
    }
}
