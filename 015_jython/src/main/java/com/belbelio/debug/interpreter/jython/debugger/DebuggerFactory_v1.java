package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.interpreter.jython.interpreter.JythonInterpreter;

/**
 * This class provides a way to access the current Interface to
 * AC5 from the Jython scope.
 * 
 */
public class DebuggerFactory_v1 {
	/**
	 * Returns the {@link IDebugger} object for the current Jython 
	 * session, via which interaction with AC5 is achieved.
	 * @return the {@link IDebugger} object
	 */
	public static IDebugger getInstance() {
		// This returns the debugger object held by JythonInterpreter; no new instance is created
		// here.
		return JythonInterpreter.debuggerObject.get();
	}
}
