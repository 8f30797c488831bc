/*
 * Declares run control for a Jython execution context: querying run state, resuming, stopping,
 * stepping by instruction, line or statement, and reading or setting the execution address. The
 * resumeTo overloads take the same location forms as the breakpoint service, either an Object
 * location or a file plus a PyInteger line, optionally with a PyBoolean hardware flag, and each
 * returns an int. Only the two waitForStop variants are marked to run outside the engine thread.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import org.python.core.PyBoolean;
import org.python.core.PyInteger;

public interface IExecutionService
{
	boolean isRunning() throws DebugException;

	boolean isStopped() throws DebugException;

	void resume() throws DebugException;

	int resumeTo(Object location, PyBoolean hardware) throws DebugException;
	
	int resumeTo(String file, PyInteger lineNumber, PyBoolean hardware) throws DebugException;
	
	int resumeTo(Object location) throws DebugException;
	
	int resumeTo(String file, PyInteger lineNumber) throws DebugException;

	@RunOutsideTheEngineThread
	void waitForStop(int timeout) throws DebugException;

	@RunOutsideTheEngineThread
	void waitForStop() throws DebugException;
	
	void stop() throws DebugException;

	void stepInstructions(int count) throws DebugException;

	void stepInstruction() throws DebugException;

	void stepSourceLine() throws DebugException;

	void stepSourceStatement() throws DebugException;

	void stepSourceLines(int count) throws DebugException;

	void stepSourceStatements(int count) throws DebugException;

	void stepOverInstruction() throws DebugException;

	void stepOverInstructions(int count) throws DebugException;

	void stepOverSourceLine() throws DebugException;

	void stepOverSourceStatement() throws DebugException;

	void stepOverSourceLines(int count) throws DebugException;

	void stepOverSourceStatements(int count) throws DebugException;

	void stepOut() throws DebugException;

	void resetTarget() throws DebugException;

	Address getExecutionAddress() throws DebugException;

	void setExecutionAddress(Object address) throws DebugException;

	/**
	 * Unlike setExecutionAddress, which returns nothing, this variant returns the resulting
	 * Address.
	 */
	Address setExecutionAddressToEntryPoint() throws DebugException;
}
