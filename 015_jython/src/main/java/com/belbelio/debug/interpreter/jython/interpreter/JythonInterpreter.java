package com.belbelio.debug.interpreter.jython.interpreter;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IPromptSupplier;
import com.belbelio.debug.core.interfaces.interpreter.IScriptStack;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;
import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.jython.ConnectionHolder;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.debugger.Debugger;
import com.belbelio.debug.interpreter.jython.debugger.IDebugger;
import com.belbelio.debug.interpreters.AbstractInterpreter;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.debug.interpreters.Script;
import com.belbelio.debug.interpreters.ScriptStack;
import com.belbelio.debug.interpreters.commands.CommandResult;
import com.belbelio.debug.interpreters.listeners.CLIInterpreterListener;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.jython.Jython;
import com.belbelio.jython.JythonInterpreterFactory;
import com.belbelio.util.Tuple;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

/**
 * The interpreter of Python scripts and lines, run on Jython. Once initialised it holds the v1 and v2
 * debugger objects of the connection, which scripts reach through DebuggerFactory_v1 and DebuggerFactory.
 */
public class JythonInterpreter extends AbstractInterpreter<IJythonCommand, JythonInternalState>
{
    /** The v1 debugger object of the initialised interpreter, returned by DebuggerFactory_v1. */
    public static final AtomicReference<IDebugger> debuggerObject = new AtomicReference<IDebugger>();

    /** The v2 debugger object of the initialised interpreter, returned by DebuggerFactory. */
    public static final AtomicReference<com.belbelio.debug.interpreter.jython.v2.debugger.IDebugger> debuggerObjectV2 =
        new AtomicReference<com.belbelio.debug.interpreter.jython.v2.debugger.IDebugger>();

    private static final IPromptSupplier promptSupplier = new IPromptSupplier()
    {
        @Override
        public String getPrompt()
        {
            return ">>> ";
        }
    };

    private final InterpreterRegistry interpreterRegistry;
    private final ConnectionHolder connectionHolder = new ConnectionHolder();
    private PythonInterpreter pythonInterpreter;
    private Tuple<Debugger, IDebugger> debugger;
    private Tuple<com.belbelio.debug.interpreter.jython.v2.debugger.Debugger, com.belbelio.debug.interpreter.jython.v2.debugger.IDebugger> debuggerV2;
    private boolean up = false;

    public JythonInterpreter(InterpreterRegistry interpreterRegistry)
    {
        super(ScriptingLanguage.JYTHON.toString());
        this.state = new JythonInternalState();
        this.interpreterRegistry = interpreterRegistry;
        if (this.interpreterRegistry != null)
        {
            this.interpreterRegistry.addInterpreter(this);
        }
        this.addListener(new CLIInterpreterListener());
    }

    @Override
    public void initialise(IConnection connection, ConnectionProperties connProps) throws DebugException
    {
        this.initialise(connection, connProps, new ScriptStack());
    }

    @Override
    public void initialise(IConnection connection, ConnectionProperties connProps, IScriptStack scriptStack) throws DebugException
    {
        connectionHolder.setConnection(connection);
        if (!up)
        {
            // As the DS interpreter does: the registry picks the current execution context of the
            // connection, which may have been connected since the registry was first initialised.
            interpreterRegistry.initialise(connection, connProps);
            pythonInterpreter = JythonInterpreterFactory.getInterpreter();
            debugger = Debugger.create(pythonInterpreter, connectionHolder, interpreterRegistry);
            debuggerV2 = com.belbelio.debug.interpreter.jython.v2.debugger.Debugger.create(pythonInterpreter, connectionHolder,
                interpreterRegistry, this);
            debuggerObject.set(debugger.tb);
            debuggerObjectV2.set(debuggerV2.tb);
            up = true;
        }
    }

    @Override
    public void terminate() throws DebugException
    {
        if (up)
        {
            try
            {
                debugger.ta.cleanup();
                debuggerV2.ta.cleanup();
            }
            finally
            {
                // Another interpreter may have published its own objects since.
                debuggerObject.compareAndSet(debugger.tb, null);
                debuggerObjectV2.compareAndSet(debuggerV2.tb, null);
                pythonInterpreter.cleanup();
                connectionHolder.setConnection(null);
                up = false;
            }
        }
    }

    @Override
    public boolean isInitialised()
    {
        return up;
    }

    /**
     * Runs the script as Python's main script, with the script and its arguments in sys.argv. A Python
     * error ends the script and is reported to the listeners.
     */
    @Override
    public void executeScript(File script, @Nullable IExecutionContext execContext, boolean stack, List<String> args)
        throws DebugException, IOException
    {
        getScriptStack().push(new Script(script, !stack));
        try
        {
            PyList argv = new PyList();
            argv.append(new PyString(script.getPath()));
            for (String arg : args)
            {
                argv.append(new PyString(arg));
            }
            pythonInterpreter.getSystemState().argv = argv;
            Jython.runScript(pythonInterpreter, script);
        }
        catch (PyException e)
        {
            handleScriptError(toDebugException(e));
        }
        finally
        {
            getScriptStack().pop();
            if (getScriptStack().isEmpty())
            {
                getSharedState().setToStop(false);
            }
        }
    }

    /**
     * Runs one Python statement; the value of an expression statement is printed, as at Python's own
     * prompt. A Python error is returned in the result and reported to the listeners.
     */
    @Override
    public ICommandResult executeLine(String line, @Nullable IExecutionContext execContext, boolean notifyListenersOnError)
        throws DebugException
    {
        ICommandResult result = new CommandResult();
        try
        {
            pythonInterpreter.exec(Py.compile_flags(line + "\n", "<stdin>", CompileMode.single, new CompilerFlags()));
            listeners.commandExecuted(result, getScriptStack().getContext());
        }
        catch (PyException e)
        {
            DebugException error = toDebugException(e);
            result.addError(error);
            handleScriptError(error);
        }
        return result;
    }

    private static DebugException toDebugException(PyException e)
    {
        return JythonInterpreterExceptionFactory.createJythonInterpreterException(new UnlocalisedMessage(e.toString()), e);
    }

    @Override
    public ScriptingLanguage getLanguage()
    {
        return ScriptingLanguage.JYTHON;
    }

    @Override
    public boolean canHandleScript(File script)
    {
        return script.getName().toLowerCase().endsWith(".py");
    }

    @Override
    public InterpreterRegistry getInterpreterRegistry()
    {
        return interpreterRegistry;
    }

    @Override
    public ISharedInterpreterState getSharedState()
    {
        return interpreterRegistry.getState();
    }

    /**
     * @return no names: Python has statements, not commands
     */
    @Override
    public Set<String> getCommandList()
    {
        return Collections.emptySet();
    }

    @Override
    public IPromptSupplier getPromptSupplier()
    {
        return promptSupplier;
    }
}
