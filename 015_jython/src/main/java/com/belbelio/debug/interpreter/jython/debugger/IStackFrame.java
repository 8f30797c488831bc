/*
 * One stack frame: its program address, frame-scoped register and variable services, its execution
 * context, and next() to reach the following frame.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IStackFrame {

    Address getProgramAddress() throws DebugException;

    IRegisterService getRegisterService() throws DebugException;

    IVariableService getVariableService() throws DebugException;

    IExecutionContext getExecutionContext();

    IStackFrame next() throws DebugException;

}
