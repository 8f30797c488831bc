package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.interpreter.jython.interpreter.JythonInterpreter;

/**
 * Factory for retrieving the proxied IDebugger implementation.
 * 
 */
public class DebuggerFactory
{
    /**
     * @return the running IDebugger instance.
     */
    public static IDebugger getInstance()
    {
        // Returns whatever JythonInterpreter.debuggerObjectV2 currently holds.
        return JythonInterpreter.debuggerObjectV2.get();
    }
}
