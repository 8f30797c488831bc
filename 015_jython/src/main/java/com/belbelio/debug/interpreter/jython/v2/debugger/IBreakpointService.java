/*
 * Declares the breakpoint and watchpoint operations of a Jython execution context, with
 * Python-typed arguments such as PyInteger line numbers and PyBoolean hardware flags. Each set
 * overload returns an int. The query, enable, ignore, condition and removal members take an int
 * breakpointId, so a caller keeps the returned number to act on the breakpoint later. Every member
 * can throw DebugException.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

import org.python.core.PyBoolean;
import org.python.core.PyInteger;

public interface IBreakpointService
{

	/**
	 * The location is an untyped Object, so the implementation decides which kinds of location it
	 * accepts; this signature does not restrict them.
	 */
	int setBreakpoint(Object object, PyBoolean hardware) throws DebugException; // value
	                                                                            // of
	                                                                            // hardware
	                                                                            // to
	                                                                            // be
	                                                                            // used

	/**
	 * To set breakpoint at AT_FILE
	 */
	int setBreakpoint(String file, PyInteger lineNumber) throws DebugException;

	int setBreakpoint(Object object) throws DebugException;

	/**
	 * To set breakpoint at AT_FILE
	 */
	int setBreakpoint(String file, PyInteger lineNumber, PyBoolean isHardware) throws DebugException;

	int setWatchpoint(String file, String fullyQualifiedName, boolean isReadAccess, boolean isWriteAccess,
			boolean isReadWriteAccess, PyBoolean isHardware) throws DebugException;

	int setWatchpoint(Object object, boolean isReadAccess, boolean isWriteAccess, boolean isReadWriteAccess,
	                  PyBoolean isHardware) throws DebugException;

	/** To set temp breakpoint at AT_FILE */
	int setTemporaryBreakpoint(String file, PyInteger lineNumber) throws DebugException;

	/** To set temp breakpoint at AT_FILE */
	int setTemporaryBreakpoint(String file, PyInteger lineNumber, PyBoolean isHardware) throws DebugException;

	/**
	 * To set temp breakpoint at the given address
	 */
	int setTemporaryBreakpoint(Object location, PyBoolean isHardware) throws DebugException;

	int setTemporaryBreakpoint(Object object) throws DebugException;

	void removeBreakpoint(int breakpointId) throws DebugException;

	void enableBreakpoint(int breakpointId) throws DebugException;

	void disableBreakpoint(int breakpointId) throws DebugException;

	boolean isBreakpointEnabled(int breakpointId) throws DebugException;

	/**
	 * Paired with getBreakpointSetIgnoreCount and getBreakpointCurrentIgnoreCount, which read the
	 * configured count and the running count through separate calls.
	 */
	void ignoreBreakpoint(int breakpointId, int count) throws DebugException;

	int getBreakpointSetIgnoreCount(int breakpointId) throws DebugException;

	int getBreakpointCurrentIgnoreCount(int breakpointId) throws DebugException;

	void setBreakpointCondition(int breakpointId, String condition) throws DebugException;

	String getBreakpointCondition(int breakpointId) throws DebugException;

	boolean isHardwareBreakpoint(int breakpointId) throws DebugException;

	boolean isTemporaryBreakpoint(int breakpointId) throws DebugException;

	void removeBreakpoints() throws DebugException;

	List<Address> getBreakpointAddresses(int breakpointId) throws DebugException;

	String getBreakpointLocation(int breakpointId) throws DebugException;

	String getBreakpointLocationDescription(int breakpointId) throws DebugException;

	/**
	 * Both getters return breakpoints as primitive int arrays, in the same int form that every
	 * breakpointId parameter takes.
	 */
	int[] getBreakpoints() throws DebugException;

	int[] getBreakpointsHit() throws DebugException;

	/**
	 * The VM id is a boxed Integer here and in setBreakpointVMID, so the signature allows null,
	 * unlike the int breakpoint ids.
	 */
	Integer getBreakpointVMID(int breakpointId) throws DebugException;
	
	void setBreakpointVMID(int breakpointId, Integer vmid) throws DebugException;

	/**
	 * These contexts use the core package's IExecutionContext, named in full because this package
	 * declares its own IExecutionContext with the same simple name.
	 */
	void setExecutionContexts(int breakpointId,
			List<com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext> contexts)
			throws DebugException;

	List<com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext> getExecutionContexts(int breakpoint)
			throws DebugException;
}
