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
import com.belbelio.util.Platform;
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
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTraceback;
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

    /** The lines typed so far of a statement that is still open, such as a for loop before its blank line. */
    private final StringBuilder openStatement = new StringBuilder();

    private final IPromptSupplier promptSupplier = new IPromptSupplier()
    {
        @Override
        public String getPrompt()
        {
            return openStatement.length() == 0 ? ">>> " : "... ";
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
            // sys.exit() ends the script; as for Python's main script, only a status other than 0 is an error
            if (!e.match(Py.SystemExit) || !isSuccess(e))
            {
                // the error is reported at the line of the script that raised it
                int line = 1;
                for (PyObject tb = e.traceback; tb instanceof PyTraceback; tb = ((PyTraceback) tb).tb_next)
                {
                    if (script.getPath().equals(((PyTraceback) tb).tb_frame.f_code.co_filename))
                    {
                        line = ((PyTraceback) tb).tb_lineno;
                    }
                }
                // a syntax error in the script itself has no frame of the script: its line is in its value
                if (e.match(Py.SyntaxError) && script.getPath().equals(String.valueOf(e.value.__findattr__("filename"))))
                {
                    line = e.value.__findattr__("lineno").asInt();
                }
                for (; line > 1; line--)
                {
                    getScriptStack().incrementLine();
                }
                handleScriptError(toDebugException(e));
            }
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
     * prompt. A line that leaves a statement open is kept until the statement ends, at a blank line
     * for a compound statement. A Python error is returned in the result and, if
     * notifyListenersOnError is set, reported to the listeners; exit() ends the session.
     */
    @Override
    public ICommandResult executeLine(String line, @Nullable IExecutionContext execContext, boolean notifyListenersOnError)
        throws DebugException
    {
        ICommandResult result = new CommandResult();
        try
        {
            openStatement.append(openStatement.length() == 0 ? "" : "\n").append(line);
            PyObject code = Py.compile_command_flags(openStatement.toString(), "<stdin>", CompileMode.single, new CompilerFlags(), true);
            if (code != Py.None)
            {
                openStatement.setLength(0);
                pythonInterpreter.exec(code);
            }
            listeners.commandExecuted(result, getScriptStack().getContext());
        }
        catch (PyException e)
        {
            openStatement.setLength(0);
            if (e.match(Py.SystemExit))
            {
                getSharedState().setToQuit();
                return result;
            }
            DebugException error = toDebugException(e);
            result.addError(error);
            if (notifyListenersOnError)
            {
                handleScriptError(error);
            }
        }
        return result;
    }

    /** True if the SystemExit gives no status, or 0. */
    private static boolean isSuccess(PyException systemExit)
    {
        systemExit.normalize();
        PyObject status = systemExit.value.__findattr__("code");
        return status == null || status == Py.None || (status.isIndex() && status.asInt() == 0);
    }

    /** The traceback, on lines of its own below the location of the error. */
    private static DebugException toDebugException(PyException e)
    {
        return JythonInterpreterExceptionFactory.createJythonInterpreterException(new UnlocalisedMessage(Platform.LS + e.toString()), e);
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
