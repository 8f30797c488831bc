/*
 * Package-private unit of work that returns a T or throws DebugException.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

interface IJythonEngineTask<T> {

    T run() throws DebugException;

}
