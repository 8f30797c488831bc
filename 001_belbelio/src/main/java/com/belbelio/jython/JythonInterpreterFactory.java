package com.belbelio.jython;

import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * Makes the Jython interpreters of the program.
 */
public final class JythonInterpreterFactory
{
    private JythonInterpreterFactory()
    {
    }

    /**
     * @return a new interpreter with a system state of its own
     */
    public static PythonInterpreter getInterpreter()
    {
        return getInterpreter(new PySystemState());
    }

    /**
     * @param state the system state (modules, path) that the interpreter uses, perhaps shared with
     *        others
     * @return a new interpreter
     */
    public static PythonInterpreter getInterpreter(PySystemState state)
    {
        return new PythonInterpreter(null, state);
    }
}
