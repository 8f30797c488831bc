package com.belbelio.debug.interpreters;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionContextChangedEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionContextDestroyedEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.TargetDeviceDisconnectedEvent;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.interpreter.ICommand;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreter;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;
import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * The interpreter registry class selects the appropriate interpreter.
 *
 */
public class InterpreterRegistry
{
    /**
     * The internal list of registered interpreters.
     */
    private final List<IInterpreter<? extends ICommand<?>>> interpreters = new ArrayList<>();

    /**
     * The script stack.
     */
    private final ScriptStack scriptStack = new ScriptStack();

    /**
     * The connection properties.
     */
    private ConnectionProperties connProps;

    /**
     * The connection.
     */
    private IConnection connection;

    /**
     * The shared State.
     */
    private final ISharedInterpreterState state = new InterpreterRegistryState();

    /**
     * Add an interpreter to the registry.
     *
     * @param interpreter The interpreter to be added.
     */
    public void addInterpreter(IInterpreter<? extends ICommand<?>> interpreter)
    {
        // Registration order matters: the first interpreter added becomes the default, and both
        // lookups return the first match in this order.
        interpreters.add(interpreter);
    }

    /**
     * Get the default interpreter.
     *
     * @return The default interpreter.
     * @throws DebugException If the default interpreter cannot be properly initialised.
     */
    public IInterpreter<? extends ICommand<?>> getDefaultInterpreter() throws DebugException
    {
        IInterpreter<?> interpreter = null;

        // An empty registry leaves interpreter null, so the exception below is thrown instead of
        // returning null.
        if (!interpreters.isEmpty()) {
            interpreter = interpreters.get(0);
        }

        if (interpreter == null) {
            throw new DebugException(com.belbelio.debug.core.engine.Messages.INTERPRETER_NOT_REGISTERED);
        } else {
            return initIfNeeded(interpreter);
        }
    }

    /**
     * Get interpreter based on the script file.
     *
     * @param script The script file.
     * @return An interpreter.
     * @throws DebugException If an appropriate interpreter cannot be found for the specified script.
     */
    public IInterpreter<? extends ICommand<?>> getInterpreter(File script) throws DebugException
    {
        // Interpreters are asked in registration order and the first one that accepts the script
        // wins. If none does, the default is used, which still throws on an empty registry.
        for (final IInterpreter<? extends ICommand<?>> i : interpreters)
        {
            if (i.canHandleScript(script))
            {
                return initIfNeeded(i);
            }
        }
        return getDefaultInterpreter();
    }

    /**
     * Get an interpreter for the given scripting language.
     *
     * @param lang The scripting language.
     * @return An interpreter, or null if none handles the language.
     * @throws DebugException If the found interpreter cannot be initialised.
     */
    public IInterpreter<? extends ICommand<?>> getInterpreter(ScriptingLanguage lang) throws DebugException
    {
        // Unlike the lookup by script there is no fallback here, so callers get null when no
        // interpreter reports this language.
        for (final IInterpreter<? extends ICommand<?>> i : interpreters){
            if (i.getLanguage().equals(lang)){
                return initIfNeeded(i);
            }
        }
        return null;
    }

    /**
     * Initialize the interpreter if necessary.
     *
     * @param interpreter The interpreter to be initialised.
     * @return The initialised interpreter.
     * @throws DebugException If the specified interpreter is not initialised and it cannot the be initialised.
     */
    private IInterpreter<? extends ICommand<?>> initIfNeeded(IInterpreter<? extends ICommand<?>> interpreter) throws DebugException
    {
        // Initialisation is lazy and runs once per interpreter, as long as it reports itself
        // initialised afterwards. connProps is only set by initialise, so any lookup before that
        // fails here for an interpreter that is not yet initialised.
        if (!interpreter.isInitialised())
        {
            if (connProps == null)
            {
                throw new DebugException(
                                         com.belbelio.debug.core.engine.Messages.ERROR_INITIALISING_INTERPRETER.format(interpreter.getLanguage()));
            }

            interpreter.initialise(connection, connProps, scriptStack);
        }
        return interpreter;
    }

    /**
     * Check if it has to quit.
     *
     * @return True if it has to quit. False otherwise
     */
    public boolean hasToQuit()
    {
        // One interpreter asking to quit is enough. An empty registry never asks to quit.
        for (final IInterpreter<? extends ICommand<?>> i : interpreters)
        {
            if (i.hasToQuit())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Initialise this.
     *
     * @param connection The connection.
     * @param connProps The connection properties.
     * @throws DebugException
     */
    public void initialise(final IConnection connection,
                           final ConnectionProperties connProps) throws DebugException{

        // These are stored before anything else so that later lookups can initialise interpreters.
        // Each call to initialise also registers another set of the observers below.
        this.connProps = connProps;
        this.connection = connection;

        // At the beginning we don't know the current selected execution context. Try to figure it out from the list of
        // active execution contexts.
        try{
            // If listing fails, the catch below leaves the current context as it was, and observer
            // registration still goes ahead.
            final List<IExecutionContext> contexts = connection.listActiveExecutionContexts();

            // Try to select as current execution context a core that is not in a particular state. If we cannot find
            // one, then select the first entry in the list.
            IExecutionContext defaultContext = null;
            // The first context that passes all five checks wins. For example, [A suspended, B
            // running] selects B. If every context is in one of these states, the first entry is
            // used. An empty list leaves null.
            for (final IExecutionContext context : contexts){
                if (!connection.isPoweredDown(context) && !connection.isHeldInReset(context) &&
                    !connection.isSuspended(context) && !connection.isPaused(context) && !connection.isTerminated(context)){
                    defaultContext = context;
                    break;
                }
            }
            if (defaultContext == null && contexts.size() > 0){
                defaultContext = contexts.get(0);
            }

            // This can store null when there are no active contexts.
            state.setCurrentExecutionContext(defaultContext);

        }catch (final DebugException e){
        }

        // Add an observer for ExecutionStateChangedEvent events to the connection's event manager
        this.connection.getEventManager().addEventObserver(ExecutionStateChangedEvent.class, new IEventObserver<ExecutionStateChangedEvent>(){

            @Override
            public void observeEvent(final ExecutionStateChangedEvent event){

                // Events with an inconsistent state are ignored, so the selection only moves on
                // complete information.
                if (event.isConsistentState()){
                    final IExecutionContext oldExecContext = state.getCurrentExecutionContext();

                    // The passes below run in falling preference: breakpoint or step stop, then
                    // the same context stopped and active, then a stopped, active context of the
                    // same kind, then the same context stopped, then any stopped context, then the
                    // same context in any state, and finally the first reported context.
                    final IExecutionContext newExecContext = selectExecutionContext(event, oldExecContext);

                    // Null comes back only when the event reports no statuses at all; the current
                    // context is then left alone.
                    if (newExecContext != null){
                        updateCurrentExecutionContext(newExecContext, oldExecContext);
                    }
                }
            }

            private IExecutionContext selectExecutionContext(final ExecutionStateChangedEvent event, final IExecutionContext defaultExecContext){

                IExecutionContext execContext = null;

                // Try to pick an execution context that has stopped due to a breakpoint or an instruction step.
                for (final IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()){
                    if (stateEvent.isStoppedDueToBreakpoint() || stateEvent.isStoppedDueToInstructionStep()){
                        execContext = stateEvent.getExecutionContext();

                        // In this pass the last matching context wins, unless the current default
                        // is among them, in which case it is kept.
                        if (execContext.equals(defaultExecContext)){
                            // Existing default context stopped, prefer it.
                            break;
                        }
                    }
                }

                if (execContext == null){
                    // Try to choose an execution context that has stopped and is the same as the default context and is active.
                    searchLoop2:
                        for (final IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()){
                            final IExecutionContext stateContext = stateEvent.getExecutionContext();
                            // defaultExecContext may be null; equals on the reported context then
                            // simply fails.
                            if (stateEvent.isStopped() && stateContext.equals(defaultExecContext) && isActive(stateContext)){
                                execContext = stateEvent.getExecutionContext();
                                break searchLoop2;
                            }
                        }
                }

                if (execContext == null){
                    // Try to pick a stopped execution context that is of the same "class" as the default context and is active.
                    searchLoop3:
                        for (final IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()){
                            final IExecutionContext stateContext = stateEvent.getExecutionContext();
                            if (stateEvent.isStopped() && isSameType(stateContext, defaultExecContext) && isActive(stateContext)){
                                execContext = stateEvent.getExecutionContext();
                                break searchLoop3;
                            }
                        }
                }

                if (execContext == null){
                    // Pick the same execution context, even though it may not be active.
                    searchLoop4:
                        for (final IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()){
                            final IExecutionContext stateContext = stateEvent.getExecutionContext();

                            if (stateEvent.isStopped() && stateContext.equals(defaultExecContext)){
                                execContext = stateEvent.getExecutionContext();
                                break searchLoop4;
                            }
                        }
                }

                // The label can be reused here because the earlier loop's label is out of scope.
                if (execContext == null){
                    // Pick any stopped execution context.
                    searchLoop4:
                        for (final IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()){
                            if (stateEvent.isStopped()){
                                execContext = stateEvent.getExecutionContext();
                                break searchLoop4;
                            }
                        }
                }

                if (execContext == null){
                    // Keep the default context if the event reports on it
                    for (final IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()){
                        final IExecutionContext stateContext = stateEvent.getExecutionContext();

                        // There is no break, but every match assigns the same value, so the result
                        // is the same as stopping at the first.
                        if (stateContext.equals(defaultExecContext)){
                            execContext = defaultExecContext;
                        }
                    }
                }

                if (execContext == null){
                    // Fall back to the first reported execution context
                    searchLoop5:
                        for (final IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()){
                            execContext = stateEvent.getExecutionContext();
                            break searchLoop5;
                        }
                }

                return execContext;
            }

            // A context whose state cannot be read counts as inactive, so it is skipped by the
            // passes that require activity.
            private boolean isActive(final IExecutionContext context){

                boolean active;
                try{
                    active = context.isActiveContext();
                }catch (final DebugException e){
                    active = false;
                }
                return active;
            }

            private boolean isSameType(final IExecutionContext candidate, final IExecutionContext current){

                // With no current context, nothing counts as the same kind.
                if (current == null){
                    return false;
                }

                // Kernel threads and user processes form one group. Cores and user threads each
                // match only themselves, and any other kind matches nothing.
                switch (current.getKind()){
                    case CORE:
                            return candidate.getKind() == ExecutionContextKind.CORE;
                        case KERNEL_THREAD:
                        case USER_PROCESS:
                            return (candidate.getKind() == ExecutionContextKind.KERNEL_THREAD) ||
                                   (candidate.getKind() == ExecutionContextKind.USER_PROCESS);
                        case USER_THREAD:
                            return candidate.getKind() == ExecutionContextKind.USER_THREAD;
                        default:
                            return false;
                }
            }
        });

        // Add an observer for TargetDeviceDisconnected events to the connections event manager
        this.connection.getEventManager().addEventObserver(TargetDeviceDisconnectedEvent.class, new IEventObserver<TargetDeviceDisconnectedEvent>(){

            @Override
            public void observeEvent(final TargetDeviceDisconnectedEvent event){
                // With previous null the change event is always sent, since the context cannot
                // equal null.
                updateCurrentExecutionContext(event.getExecutionContext(), null);
            }
        });

        // Add an observer for ExecutionContextChangedEvent events
        this.connection.getEventManager().addEventObserver(ExecutionContextChangedEvent.class, new IEventObserver<ExecutionContextChangedEvent>(){
            // This observer also receives the events sent by updateCurrentExecutionContext. The
            // state is already set by then, so this matters only for changes from other sources.
            @Override
            public void observeEvent(ExecutionContextChangedEvent event){
                // Don't trigger another change, just update
                state.setCurrentExecutionContext(event.getExecutionContext());
            }
        });

        // Add an observer for ExecutionContextDestroyedEvent to move away from a destroyed current context
        this.connection.getEventManager().addEventObserver(ExecutionContextDestroyedEvent.class, new IEventObserver<ExecutionContextDestroyedEvent>(){

            @Override
            public void observeEvent(ExecutionContextDestroyedEvent event){
                final IExecutionContext destroyed = event.getExecutionContext();
                IExecutionContext current = state.getCurrentExecutionContext();
                // Only destroying the current context moves the selection. It moves to the first
                // remaining active context, and if none are left it keeps pointing at the
                // destroyed one.
                if ((current != null) && current.equals(destroyed)){
                    try{
                        List<IExecutionContext> contexts = event.getConnection().listActiveExecutionContexts();
                        if (contexts.size() > 0){
                            updateCurrentExecutionContext(contexts.get(0), destroyed);
                        }
                    }catch (DebugException e){
                    }
                }
            }
        });
    }

    /**
     * Checks whether all the interpreters are error-free.
     *
     * @return True if all interpreters return true when queried for having an error free session.
     */
    public boolean isErrorFree()
    {
        // An empty registry counts as error-free.
        for (final IInterpreter<? extends ICommand<?>> i : interpreters)
        {
            if (!i.sessionErrorFree())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Terminates the interpreter session.
     *
     * @throws DebugException
     */
    public void terminate() throws DebugException
    {
        // An exception from one interpreter ends the loop, so the interpreters after it are not
        // terminated.
        for (final IInterpreter<? extends ICommand<?>> i : interpreters)
        {
            i.terminate();
        }
    }

    /**
     * Get the shared interpreter state.
     *
     * @return The shared interpreter state.
     */
    public ISharedInterpreterState getState(){
        return state;
    }

    /**
     * Update the current execution context.
     *
     * @param context The new current execution context;
     * @param previous The previous current execution context.
     */
    public void updateCurrentExecutionContext(IExecutionContext context, IExecutionContext previous){
        // The state is stored before the equality check, so a repeated selection still updates the
        // stored reference. The event is sent only on a real change. context must be non-null
        // because equals is called on it; previous may be null.
        state.setCurrentExecutionContext(context);
        if (context.equals(previous)){
            // Context isn't changing
            return;
        }
        
        try
        {
            // A failure to send is dropped; the state above is already updated either way.
            connection.getEventSource().sendEvent(new ExecutionContextChangedEvent(connection, context));
        }
        catch (DebugException e)
        {
        }
    }
}
