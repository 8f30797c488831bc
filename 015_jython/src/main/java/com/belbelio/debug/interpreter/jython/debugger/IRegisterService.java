/*
 * Lists registers and their fields, reports sizes, and reads and writes values by full name.
 * setValue has overloads for Python long, float and int, raw bytes or a RegisterOrFieldValue.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterException;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;

public interface IRegisterService {

    String[] getRegisterNames() throws DebugException;

    /**
     * Field names are requested by full name, the same key that getValue and setValue take.
     */
    String[] getRegisterFieldNames(final String fullName) throws DebugException;

    int getSize(String name) throws DebugException;

    RegisterOrFieldValue getValue(final String fullName) throws DebugException;

    void setValue(final String registerFullName, final PyLong pyLong) throws DebugException;

    void setValue(final String registerFullName, final PyFloat pyFloat) throws DebugException;

    void setValue(final String registerFullName, final RegisterOrFieldValue pyRegisterOrFieldValue) throws DebugException;

    void setValue(final String registerFullName, final byte[] pyBytes) throws DebugException;

    /**
     * With one overload per value type, each Python value type has its own entry point.
     */
    void setValue(final String registerFullName, final PyInteger pyIntegerValue) throws DebugException;

    <T> T getProperty(String name, String qualifier) throws RegisterException, DebugException;

}
