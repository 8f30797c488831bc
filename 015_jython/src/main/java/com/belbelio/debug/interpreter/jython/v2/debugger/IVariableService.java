/*
 * Declares variable inspection keyed by string paths: listing globals, functions, classes and
 * locals, reading and writing values, and querying a path's short name, location, type, children
 * and storage properties. Each writeValue overload takes a different value form: raw bytes, a
 * Python int, long or float, or a Value. Reads return a VariableValue, a separate type from the
 * Value that the generic write accepts.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;

public interface IVariableService
{

	String[] getGlobals() throws DebugException;

	String[] getFunctions() throws DebugException;

	String[] getClasses() throws DebugException;

	String[] getLocals() throws DebugException;

	VariableValue readValue(String path) throws DebugException;

	boolean isWriteable(String path) throws DebugException;

	void writeValue(String path, byte[] value) throws DebugException;

	void writeValue(String path, PyInteger value) throws DebugException;

	void writeValue(String path, PyLong value) throws DebugException;

	void writeValue(String path, PyFloat value) throws DebugException;

	void writeValue(String path, Value value) throws DebugException;

	String getShortName(String path) throws DebugException;

	String getLocation(String path) throws DebugException;

	String getType(String path) throws DebugException;

	String[] getChildren(String path) throws DebugException;

	boolean isStaticMember(String path) throws DebugException;

	boolean isExternal(String path) throws DebugException;

	boolean isFileScopedGlobal(String path) throws DebugException;

	boolean isStaticLocal(String path) throws DebugException;

	boolean isThis(String path) throws DebugException;

	boolean isLValue(String path) throws DebugException;

}
