package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.interpreter.jython.ConnectionHolder;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.interpreter.JythonInternalState;
import com.belbelio.debug.interpreter.jython.interpreter.JythonInterpreter;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.util.Tuple;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.python.util.PythonInterpreter;

/**
 * An object of this class is instantiated for each DS-5 debugger instance.
 * 
 * This class lives in the engine thread. All calls from API thread must be submitted to engine thread via
 * {@link EngineTaskSubmitter}.
 * 
 */
public class Debugger implements IDebugger, IConnectionProvider
{
    private final ConnectionHolder connectionHolder;
    private final InterpreterRegistry interpreterRegistry;
    /**
     * Overwritten by every execution-state event the observer receives; null until the first event
     * arrives.
     */
    private ExecutionStateChangedEvent lastExecutionStateChangedEvent;
    private IEventObserver<ExecutionStateChangedEvent> observer;

    // This map initially is populated with breakpoint IDs triggered between
    // execution-contexts. The Integers representing the IDs of the breakpoints
    // in the list of hit breakpoints for an execution context will be deleted
    // as breakpoints are queried. The map content is only manipulated in engine
    // thread.
    Map<com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, List<Integer>> breakpointsHit =
        new ConcurrentHashMap<com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, List<Integer>>();

    private PythonInterpreter pythonInterpreter;
    private JythonInterpreter jythonInterpreter;

    /**
     * Registers an observer on the connection's event manager, so the new object stays referenced
     * by that manager until cleanup() is called.
     */
    private Debugger(@NonNull PythonInterpreter pythonInterpreter, @Nonnull ConnectionHolder connectionHolder,
        @Nonnull InterpreterRegistry interpreterRegistry, JythonInterpreter jythonInterpreter) throws DebugException
    {
        // jythonInterpreter is not checked here; it is only dereferenced by
        // getJythonInternalState().
        if (connectionHolder == null || connectionHolder.getConnection() == null || interpreterRegistry == null
            || pythonInterpreter == null)
        {
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
                com.belbelio.debug.interpreter.jython.Messages.ERROR_CREATING_THE_DEBUGGER_OBJECT);
        }

        this.pythonInterpreter = pythonInterpreter;
        this.jythonInterpreter = jythonInterpreter;

        this.connectionHolder = connectionHolder;
        this.interpreterRegistry = interpreterRegistry;

        observer = new IEventObserver<ExecutionStateChangedEvent>()
        {
            @Override
            public void observeEvent(ExecutionStateChangedEvent event)
            {
                lastExecutionStateChangedEvent = event;

                try
                {
                    // A DebugException while reading breakpoint IDs is dropped, so the observer
                    // never throws back into the event manager; IDs recorded before the failure
                    // are kept.
                    recordBreakpointHit(event);
                }
                catch (DebugException e)
                {
                }
            }
        };

        // The connection must already be non-null here, which the check above guarantees.
        getConnection().getEventManager().addEventObserver(ExecutionStateChangedEvent.class, observer);
    }

    /**
     * Returns the raw object and an IDebugger proxy. Every proxy call goes through
     * EngineTaskSubmitter and runs on the engine thread unless marked RunOutsideTheEngineThread.
     */
    public static Tuple<Debugger, IDebugger> create(@Nonnull PythonInterpreter interpreter,
        ConnectionHolder connectionHolder, @Nonnull InterpreterRegistry interpreterRegistry,
        JythonInterpreter jythonInterpreter) throws DebugException
    {
        Debugger debugger = new Debugger(interpreter, connectionHolder, interpreterRegistry, jythonInterpreter);
        // The returned proxied implementation of the IDebugger interface will execute the method calls on the
        // Debug Engine thread
        return new Tuple<Debugger, IDebugger>(debugger, (IDebugger) Proxy.newProxyInstance(Debugger.class
            .getClassLoader(), new Class<?>[] { IDebugger.class }, new EngineTaskSubmitter(debugger)));
    }

    /**
     * Creates a debugger object without the engine thread proxy. The object is created outside of the engine
     * thread.
     */
    static Debugger createNotInEngineThread(PythonInterpreter interpreter,
        @Nonnull ConnectionHolder connectionHolder, @Nonnull InterpreterRegistry interpreterRegistry,
        JythonInterpreter jythonInterpreter) throws DebugException
    {
        // No proxy is built, so methods on the returned object run on whatever thread calls them.
        return new Debugger(interpreter, connectionHolder, interpreterRegistry, jythonInterpreter);
    }

    @Override
    public IConnection getConnection() throws DebugException
    {
        return connectionHolder.getConnection();
    }

    /**
     * For each context stopped by a breakpoint, appends the user breakpoint ID of every stop
     * breakpoint. Lists accumulate across events; the same ID is appended again on each hit.
     * Contexts with a null stop-breakpoint list are skipped.
     */
    private void recordBreakpointHit(ExecutionStateChangedEvent event) throws PropertyException, DebugException
    {
        for (IExecutionStatus status : event.getExecutionContextExecutionStatuses())
        {
            if (status.isStoppedDueToBreakpoint() && status.getStopBreakpoints() != null)
            {
                for (IBreakpoint bp : status.getStopBreakpoints())
                {
                    // The list for a context is created on its first recorded hit. The separate
                    // get and put are not atomic, so this relies on the map being touched only on
                    // the engine thread.
                    if (breakpointsHit.get(status.getExecutionContext()) == null)
                    {
                        breakpointsHit.put(status.getExecutionContext(), new LinkedList<Integer>());
                    }

                    // The ID property is cast to Integer. Any other type throws
                    // ClassCastException, which the DebugException handler in the observer does
                    // not catch.
                    Integer id =
                        bp.getBreakpointProperties().getUserBreakpoint().getUserBreakpointProperties()
                            .getProperty(UserBreakpointProperties.ID_PROPERTY);
                    breakpointsHit.get(status.getExecutionContext()).add(id);
                }
            }
        }
    }

    ExecutionStateChangedEvent getLastExecutionStateChangedEvent()
    {
        return lastExecutionStateChangedEvent;
    }

    /**
     * There is no API to the debugger objects to clean up this object. It must be cleaned up by the Jython interpreter
     * to allow for garbage collection.
     */
    public void cleanup() throws DebugException
    {
        getConnection().getEventManager().removeEventObserver(ExecutionStateChangedEvent.class, observer);
    }

    @Override
    public boolean isConnected() throws DebugException
    {
        return getConnection().isConnected();
    }

    @Override
    public List<IExecutionContext> getExecutionContexts() throws DebugException
    {
        List<IExecutionContext> res = new LinkedList<IExecutionContext>();
        // Null entries in the active list are skipped, and each call creates new ExecutionContext
        // wrappers.
        for (com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext executionContext : getConnection()
            .listActiveExecutionContexts())
        {
            if (executionContext != null)
            {
                res.add(ExecutionContext.create(this, executionContext));
            }
        }

        return res;
    }

    @Override
    public IExecutionContext getCurrentExecutionContext()
    {
        // Returns null when the interpreter state holds no current context.
        if (getInterpreterRegistry().getState().getCurrentExecutionContext() == null)
        {
            return null;
        }
        else
        {
            return ExecutionContext.create(this, getInterpreterRegistry().getState().getCurrentExecutionContext());
        }
    }

    @Override
    public void setCurrentExecutionContext(IExecutionContext ec) throws DebugException
    {
        // Reset the current stack frame of the execution context before
        // making it the current one.
        ec.resetCurrentStackFrame();
        // ec must be non-null; it was already dereferenced by the reset above.
        getInterpreterRegistry().getState().setCurrentExecutionContext(ec.getCoreExecutionContext());
    }

    InterpreterRegistry getInterpreterRegistry()
    {
        return interpreterRegistry;
    }

    String getCurrentWorkingDirectory()
    {
        return pythonInterpreter.getSystemState().getCurrentWorkingDir();
    }

    @Override
    public JythonInternalState getJythonInternalState() throws DebugException
    {
        // Assumes the interpreter's state is a JythonInternalState; otherwise this throws
        // ClassCastException.
        return jythonInterpreter.getState();
    }
}
