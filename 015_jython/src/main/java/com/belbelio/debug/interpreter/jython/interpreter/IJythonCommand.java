/*
 * Binds the generic command interface to Jython's interpreter state type.
 */
package com.belbelio.debug.interpreter.jython.interpreter;

import com.belbelio.debug.core.interfaces.interpreter.ICommand;

public interface IJythonCommand extends ICommand<JythonInternalState>
{

}
