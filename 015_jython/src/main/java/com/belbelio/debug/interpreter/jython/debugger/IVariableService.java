package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;

/**
 * Lists global and local variable names and, for each name, reads, writes and classifies a
 * variable. writeValue has overloads for raw bytes, Python int, long and float, or a
 * VariableValue.
 */
public interface IVariableService {

    String[] getGlobals() throws DebugException;

    String[] getLocals() throws DebugException;

    VariableValue readValue(String name) throws DebugException;

    /**
     * isWriteable can be checked before calling any writeValue overload.
     */
    boolean isWriteable(String name) throws DebugException;

    void writeValue(final String name, final byte[] pyBytes) throws DebugException;

    void writeValue(final String name, final PyInteger pyIntegerValue) throws DebugException;

    void writeValue(final String name, final PyLong pyLong) throws DebugException;

    void writeValue(final String fullName, final PyFloat pyFloat) throws DebugException;

    void writeValue(final String fullName, final VariableValue pyValue) throws DebugException;

    /**
     * These per-name queries take the same String name that readValue takes.
     */
    String getShortName(String name) throws DebugException;

    String getLocation(String name) throws DebugException;

    String getType(String name) throws DebugException;

    /**
     * Returns names as String[], the same form that getGlobals and getLocals return.
     */
    String[] getChildren(String name) throws DebugException;

    boolean isStaticMember(String name) throws DebugException;

    boolean isExternal(String name) throws DebugException;

    boolean isFileScopedGlobal(String name) throws DebugException;

    boolean isStaticLocal(String name) throws DebugException;

    boolean isThis(String name) throws DebugException;

    boolean isLValue(String name) throws DebugException;

}
