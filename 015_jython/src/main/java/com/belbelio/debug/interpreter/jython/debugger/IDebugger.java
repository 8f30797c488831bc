/*
 * Top-level view of the debugger: whether it is connected, its execution contexts and the current
 * one, and a connection configuration key.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

public interface IDebugger {

    boolean isConnected() throws DebugException;

    List<IExecutionContext> getExecutionContexts() throws DebugException;

    IExecutionContext getCurrentExecutionContext();

    String getConnectionConfigurationKey() throws DebugException;

}
