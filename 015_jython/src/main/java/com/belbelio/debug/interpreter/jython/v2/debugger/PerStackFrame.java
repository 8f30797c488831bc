/*
 * A base class for script-facing objects that belong to one stack frame. It keeps the Jython
 * StackFrame and the core frame it wraps. Its execution context comes from that frame.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

/**
 * Shared base for objects that belong to a particular stack frame.
 */
class PerStackFrame extends PerExecutionContext {

    protected final StackFrame stackFrameObject;
    protected final com.belbelio.debug.core.interfaces.stack.IStackFrame stackFrame;

    PerStackFrame(final StackFrame stackFrameObject) {
        // The frame's own execution context is used, so a frame object and its context always
        // agree.
        super(stackFrameObject.getExecutionContext());
        this.stackFrameObject = stackFrameObject;
        this.stackFrame = stackFrameObject.stackFrame;
    }

    StackFrame getStackFrame() {
        return this.stackFrameObject;
    }
}
