/*
 * Implements a line-based command interpreter that runs single lines or whole script files against
 * a debugger connection. initialise must run first: it connects, creates the shared
 * DSInternalState, registers convenience symbols such as $thread, $core, $pid and $cdir, and
 * subscribes event observers that feed that state. Each line then goes from execute to
 * executeCommand to parse, and on to createCommand, which builds the command from the command
 * factory and validates it on the engine thread. The command then runs either directly or as an
 * engine task, and errors are gathered into the result and optionally sent to listeners. The scope
 * state stored in DSInternalState decides whether a line runs now or is recorded for an enclosing
 * block, and terminate undoes the subscriptions and destroys the engine.
 */
package com.belbelio.debug.interpreter.ds;

import com.belbelio.debug.core.engine.expreval.dataaccess.AbstractLocation;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationAddressValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationDescription;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.imagereader.nelf.ELFBuildAttributesParser;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.datamodel.IDataModel;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionContextChangedEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.events.TargetDeviceDisconnectedEvent;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.files.ILocateVariableResolver;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.core.interfaces.interpreter.IPromptSupplier;
import com.belbelio.debug.core.interfaces.interpreter.IScript;
import com.belbelio.debug.core.interfaces.interpreter.IScriptStack;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;
import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICurrentExecutionContextSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICurrentVmidSymbol;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IVirtualizationState;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.builtins.DateTimeVariable;
import com.belbelio.debug.interpreter.ds.builtins.TimeMSVariable;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.CommandNotFoundException;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.conditional.ConditionalActionException;
import com.belbelio.debug.interpreter.ds.commands.conditional.DSScopeState;
import com.belbelio.debug.interpreter.ds.commands.conditional.ScopeEndAction;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalCommandGroup;
import com.belbelio.debug.interpreter.ds.commands.external.ExternalCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalDSCommandCallback;
import com.belbelio.debug.interpreter.ds.commands.factory.DSCommandFactory;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.TopDsCommandFactory;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.DataModelHandle;
import com.belbelio.debug.interpreter.ds.commands.help.HelpManager;
import com.belbelio.debug.interpreter.ds.parser.MismatchedQuotesException;
import com.belbelio.debug.interpreter.ds.parser.ParseException;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.parser.Parser;
import com.belbelio.debug.interpreter.ds.settings.BlockingRunControlSetting;
import com.belbelio.debug.interpreters.AbstractInterpreter;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.debug.interpreters.Script;
import com.belbelio.debug.interpreters.ScriptStack;
import com.belbelio.debug.interpreters.commands.CommandResult;
import com.belbelio.debug.interpreters.listeners.CLIInterpreterListener;
import com.belbelio.debug.logging.ILogContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Platform;
import com.belbelio.util.Tuple;
import com.belbelio.util.tree.CharTree;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * An interpreter for the DS-5 scripting language.  This is the main entry point into the interpreter, it creates the
 * interpreter and provides the methods for script execution, interaction with the api/engine, and listener
 * notification.
 * <p>
 */
public class DSInterpreter extends AbstractInterpreter<IDSCommand, DSInternalState>
{
    /**
     * Event observer that sets the state's selected stack level back to 0 each time the current
     * execution context changes, so a frame level chosen in the old context is not applied to the
     * new one.
     */
    private static class ExecutionContextChangedObserver
        implements IEventObserver<ExecutionContextChangedEvent>
    {
        /**
         * The same DSInternalState instance the interpreter uses, passed in when initialise
         * creates the observers.
         */
        private final DSInternalState state;

        public ExecutionContextChangedObserver(DSInternalState state)
        {
            this.state = state;
        }

        @Override
        public void observeEvent(ExecutionContextChangedEvent event)
        {
            state.setStackLevel(0);
        }
    }

	/**
	 * Used for per-command timing at debug level, verbose script echo, and warnings when
	 * disconnecting fails.
	 */
	private static final Log log = LogFactory.getLog(DSInterpreter.class );
    /**
     * Assigned a fresh TopDsCommandFactory by each initialise call and set to null by terminate;
     * parsing, help lookup, the command list and external command registration all resolve names
     * through it.
     */
    private DSCommandFactory commandFactory;
    /**
     * Wraps the engine connection; initialise stores the connection here and reads the wrapped
     * object back, and terminate sets it to null.
     */
    private final ConnectionHolder connection = new ConnectionHolder();
    /**
     * Supplies the shared state (verbose owner, stop flag) that this interpreter shares with the
     * other interpreters added to the same registry.
     */
    private final InterpreterRegistry interpreterRegistry;
    /**
     * True only when the listener-only constructor created a private registry; initialise then
     * also initialises that registry inside the connect block.
     */
    private boolean selfRegistry = false;
	/**
	 * The observer instances are kept in fields so that terminate can remove exactly the objects
	 * that initialise added to the event manager.
	 */
	private ResetEventObserver resetEventObserver;
	private ExecutionStateChangedEventObserver executionStateChangedEventObserver;
	private ApplicationExitObserver appExitEventObserver;
	private BreakpointHitEventObserver bpHitEventObserver;
    private ExecutionContextChangedObserver execContextChangedObserver;

    /**
	 * Internal knowledge of whether the interpreter is connected to a core.
	 */
	private boolean up = false;

    /**
     * Has the interpreter been setup, with a command factory.
     */
    private boolean initialised = false;

    /**
     * The command list, cached incase of further calls for it.
     */
    private Set<String> commandsList = null;

    /**
     * Creates a private registry; selfRegistry has to be set after the this(...) call, because a
     * delegating constructor call must come first.
     */
    public DSInterpreter(IInterpreterListener listener)
    {
        this(new InterpreterRegistry(), listener);
        selfRegistry = true;
    }

    /**
     * Uses the given shared registry and a CLIInterpreterListener as the default listener.
     */
    public DSInterpreter(InterpreterRegistry registry)
    {
        this(registry, new CLIInterpreterListener());
    }

    /**
     * Adds itself to the registry when one is given, so that other interpreters in that registry
     * can see it, then attaches the listener.
     */
    private DSInterpreter(InterpreterRegistry interpreterRegistry, IInterpreterListener listener)
    {
        super(ScriptingLanguage.DS.toString());
        this.interpreterRegistry = interpreterRegistry;
        if(this.interpreterRegistry != null)
            this.interpreterRegistry.addInterpreter(this);
        this.addListener(listener);
    }

    /**
     * Decides only by file extension, compared in lower case: names ending in .cmm, .t32 or .py
     * are refused and every other name is accepted, including names without an extension; for
     * example "INIT.CMM" becomes "init.cmm" and returns false.
     */
    @Override
    public boolean canHandleScript(File script)
    {
        String name = script.getName().toLowerCase();
        if(name.endsWith(".cmm"))
            return false;
        if(name.endsWith(".t32"))
            return false;
        if(name.endsWith(".py"))
            return false;
        return true;
    }

    /**
     * Runs a whole script as a batch inside its own scope. A script already on the script stack is
     * refused to stop recursion, and any script arguments are rejected first. The finally block
     * restores the run-control setting, pops the scope and the script, and resets shared flags,
     * whether the batch finished or threw.
     */
    @Override
    public void executeScript(File f, IExecutionContext execContext,
            boolean stack, List<String> args) throws IOException, DSException, DebugException
    {
        checkNoScriptArgumentsGiven(args);
        // The recursion check uses the file as passed in, before canonicalisation.
        if(getScriptStack().hasScript(f))
            throw new DSException(Messages.RECURSIVE_SCRIPT);
        try
        {
        	// The canonical form lets the later equals test against the script that set verbose
        	// match, whatever relative path was used.
        	f = f.getCanonicalFile();
        }
        catch(IOException e)
        {
        	//for cases where can't find the file, try and use relative path
        	f = state.parsePath(f.getName());
        }
        // The second argument is the inverse of the stack flag given by the caller.
        IScript script = new Script(f,!stack);

        // The current blocking run-control value is captured before anything changes, so the
        // finally block can put it back exactly.
        ISettingsRegistry registry = connection.getConnection().getSettingsRegistry();
        BlockingRunControlSetting setting = registry.findSetting(BlockingRunControlSetting.KEY);
        BlockingRunControlSetting.BlockingRunControl oldState = setting.getState();
        // Pushed only once nothing can fail before the finally block that pops it.
        getScriptStack().push(script);

        try {
        	// The scope push happens inside the try, so the popScopeState in finally always pairs
        	// with it.
        	state.pushScopeState();
            // A setting of SCRIPT_ONLY is switched to ON only while the script runs; ON or any
            // other value is left as it is.
            if(oldState == BlockingRunControlSetting.BlockingRunControl.SCRIPT_ONLY) {
                setting.setState(BlockingRunControlSetting.BlockingRunControl.ON);
            }

            executeBatch(script,execContext);

        } finally {
            state.popScopeState();
            setting.setState(oldState);
            // Verbose mode is turned off only when this script is the one that turned it on, so a
            // caller's verbose setting survives a nested script.
            if(getSharedState().scriptWhoSetVerbose() != null && getSharedState().scriptWhoSetVerbose().equals(f))
                getSharedState().setVerbose(null);
            getScriptStack().pop();
            // The shared stop flag is cleared only when the outermost script ends, so a stop
            // requested in a nested script still affects the scripts that called it.
            if(getScriptStack().isEmpty())
                getSharedState().setToStop(false);
        }
    }

    /**
     * Accepts exactly one logical line: trailing separators are removed first, and any remaining
     * platform line separator causes IllegalArgumentException. For example, "print 1" followed by
     * two separators becomes "print 1", while two commands joined by a separator are refused.
     */
    @Override
    public ICommandResult executeLine(String line, @Nullable IExecutionContext execContext, boolean notifyListenersOnError)
    {
		line = stripTrailingLineSeparator(line);

        if(line.contains(Platform.LS))
            throw new IllegalArgumentException(Messages.MULTI_LINE_COMMAND.format(line).getLocalisedValue());
        ICommandResult result = execute(line, execContext, notifyListenersOnError);
        // If the listeners recorded an error, script error handling is started with a null
        // argument after the result has been built.
        if (!listeners.isErrorFree())
        {
            handleScriptError(null);
        }
        return result;
    }

    /**
     * THis method parsed the line, handling escaped filename spaces.
     * @param line
     * @param escapeQuotes true if the line should be escaped, false if not escaped.
     * @return The command that maps to this line
     * @throws ParseException
     * @throws DebugException
     */
    private IDSCommand parse(String line, boolean escapeQuotes)
        throws ParseException, DebugException
    {
        // Only the first parsed command is used; an empty parse gives null, which executeCommand
        // passes back as a null result.
        List<ParsedCommand> parsedCommands;
        try
        {
            parsedCommands = Parser.parse(line, escapeQuotes);
        }
        catch (MismatchedQuotesException mqe)
        {
            // When escaping was requested but the filename-escapes setting is off, the line is
            // tried once more without escaping; that retry cannot recurse again because
            // escapeQuotes is then false.
            if(escapeQuotes && !state.isEscapesInFilenames())
            {
                //ok, perhaps the user is trying use the old escaping method
                //give it a go!
                try
                {
                    // If the retry throws a ParseException, the original quote error is reported
                    // instead of the retry's error.
                    return parse(line,false);
                }
                catch (ParseException e)
                {
                    //ok, that failed, scrap that.
                    throw mqe;
                }
            }
            throw mqe;
        }
        if (parsedCommands.size() > 0)
        {
            ParsedCommand parsedCommand = parsedCommands.get(0);
            try
            {
                return createCommand(parsedCommand);
            }
            catch (DSException ge)
            {
                // A build or validation failure gets the same single unescaped retry, for the same
                // setting; if that retry fails with a ParseException, the first DSException is
                // rethrown.
                if(escapeQuotes && !state.isEscapesInFilenames())
                {
                    //ok, perhaps the user is trying use the old escaping method
                    //give it a go!
                    try
                    {
                        return parse(line,false);
                    }
                    catch (ParseException e)
                    {
                        //ok, that failed, scrap that.
                        throw ge;
                    }
                }
                throw ge;
            }
        }
        return null;
    }

    /**
     * This method returns the current command factory.
     * @throws DSException If the interpreter has not yet received its command factory from {@link #initialise(IConnection, ConnectionProperties)}
     */
    public DSCommandFactory getCommandFactory() throws DSException
    {
        // The initialised flag is only set at the end of initialise, so calls made before it fail
        // here instead of returning a null factory.
        if (!initialised)
            throw new DSException(Messages.INTERPRETER_NOT_INITIALISED);
        return commandFactory;
    }

    /**
     * Create a command object for a parsed command.
     *
     * Also allows the command to validate that it is valid.
     * For commands where validation requires an engine connection,
     * we do that validation in the engine thread.
     *
     * @param pc The {@link ParsedCommand} that represents the parsed command.
     * @return The {@link IDSCommand} object
     * @throws DSException if there is a problem with the command.
     */
    private IDSCommand createCommand(final ParsedCommand pc) throws DebugException
    {
        // The factory maps the command word to a command object; validation then runs as an engine
        // task, so an invalid command throws from this method before anything runs.
        final IDSCommand cmd = commandFactory.getCommand(pc.getCommand().getValue(), pc);
        IConnection connection = this.connection.getConnection();
        connection.execute(new IEngineTask<DSException, Void>()
        {
            public Void run() throws DSException
            {
                cmd.validate(connection, state);
                return null;
            }

            @Override
            public String toString()
            {
                // Names the task and its command, so the task can be identified when it is
                // printed.
                return "IEngineTask(IDSCommand.validate " + cmd + ")";
            }
        });
        return cmd;
    }

    /**
     * Execute a parsed command.
     * @param line
     * @param suppliedExecContext
     * @return
     * @throws DebugException
     */
    private ICommandResult executeCommand(String line, IExecutionContext suppliedExecContext) throws DebugException
    {
    	// A scope depth above zero means lines are being collected for an enclosing block instead
    	// of being run at once.
    	DSScopeState scopeState = state.getCurrentScopeState();
    	final IDSCommand cmd;
    	if(scopeState.getScopeDepth() > 0)
    	{
    		// Inside a block, a DSException from parsing or validation is not reported: the raw
    		// line is stored in the scope and an empty result is returned. At depth zero the same
    		// exception goes to the caller.
    		try
    		{
    			//Parse the line so we can identify if it is a flow control command
    			cmd = parse(line,true);
    		}
            catch (DSException e)
            {
            	//DSException means the command could not be parsed or validated because
            	//of some stored variables with unknown names for example, if we are in
            	//an ignored block of script, squash this exception to continue.
            	//There is no test available to check that the error is a parse or validation error.
            	//Assume that all DSException instances are a parse or validation error.
            	scopeState.addCommand(line);
            	return new CommandResult();
            }
    	}
    	else
    	{
    		//not in an ignored block of instructions, so parse.
    		cmd = parse(line,true);
    	}
    	// A blank or empty parse gives null, and execute turns that into an empty CommandResult.
    	if (cmd==null)
    	    return null;
        IConnection connection = this.connection.getConnection();
        final DSInternalState state = getState();

        //are we in an ignored block?
        if(!cmd.isFlowControlCommand() && scopeState.getScopeDepth() > 0)
        {
        	//we are in an ignored block of script, only flow control commands are acted on here.
        	//store the raw command text for the enclosing scope
        	scopeState.addCommand(cmd.getRawText());
        	return new CommandResult();
        }

        final IExecutionContext execContext;
        // The state's current execution context is used when the state asks for it to be
        // recomputed or when the caller gave none; otherwise the caller's context is used.
        if(state.recomputeExecContext() == true || suppliedExecContext == null)
            execContext = state.getCurrentExecutionContext();
        else
            execContext = suppliedExecContext;
        // The line is echoed to the log while any script has verbose mode on.
        if(this.getSharedState()!=null && this.getSharedState().scriptWhoSetVerbose() != null)
            log.info(Messages.SCRIPT_VERBOSE_MESSAGE.format(line));

        ICommandResult result;
        try{
			// Commands that report themselves thread-safe run on the caller's thread; all others
			// are sent to the engine thread through connection.execute and run there.
			if(cmd.isThreadSafe())
	        	result = cmd.execute(connection, execContext, state);
	        else
	        	result = connection.execute(new IEngineTask<DebugException, ICommandResult>()
	        {
				public ICommandResult run() throws DebugException
				{
					return  cmd.execute(connection, execContext, state);
				}

	            @Override
	            public String toString()
	            {
	                return "IEngineTask(IDSCommand.execute " + cmd + ")";
	            }
	        });
        }
        catch(ConditionalActionException ce)
        {
        	//A special case, the command has flow control and needs the
        	//enclosing scope's end action to handle it (e.g. break/continue)
        	ScopeEndAction endAction = scopeState.peekEndAction();
        	try
        	{
        		if(endAction == null)
        			throw ce;
        		//ask it to take the appropriate action
        		endAction.handleConditionalActionException(ce, this);		//unlikely to be anything for a return.
        	}
        	catch(ConditionalActionException ce2)
        	{
        		//couldn't respond to the exception, clear the scope state and rethrow
        		scopeState.removeCommands();
        		scopeState.removeEndAction();
        		scopeState.clearScopeDepth();
        		throw ce2;
        	}
        	// When the end action handled the request, the command counts as having succeeded with
        	// an empty result.
        	result = new CommandResult();
        }
        return result;
    }

    /**
     * Internal method to execute the command string.
     *
     * @param line The line to execute
     * @param execContext The execution context in which to run the command, if it can run
     *        in an execution context.
     * @param notifyListenersOfError
     */
    private ICommandResult execute(String line, @Nullable IExecutionContext execContext, boolean notifyListenersOfError)
    {
    	// This empty result is returned, with errors added, when executeCommand throws before
    	// assigning result.
    	ICommandResult result = new CommandResult();

        try {
            long start = 0;
            long elapsed = 0;
            // Timing is done only when debug logging is on, so normal runs skip the clock calls.
            boolean debug = log.isDebugEnabled();

            if (debug)
                start = System.currentTimeMillis();

            result = executeCommand(line, execContext);

            if (debug)
                elapsed = System.currentTimeMillis() - start;

            if(result == null)
                result = new CommandResult();

            // Listeners receive commandExecuted for successful results every time, and for failed
            // results only when the caller asked for error notification; the script stack context
            // goes with it when available.
            if((!result.hasErrors() || notifyListenersOfError) && listeners != null) {
                ILogContext context = null;
                if(state != null && this.getScriptStack() != null)
                    context = this.getScriptStack().getContext();
                listeners.commandExecuted(result, context);
            }

            if (debug)
            {
                log.debug("Execution time " + elapsed + " millis");
            }
        }
        catch (RuntimeException e)
        {
            line = line.trim();
            String components[] = line.split("\\s+");
            String first = "";
            if(components.length > 0)
                first = components[0];
            DSException dsException = new DSException(Messages.INTERNAL_ERROR.format(first), e);
            if (notifyListenersOfError)
            {
                this.listeners.handleError(dsException,getScriptStack().getContext());
            }
            result.addError(dsException);
        }
        catch (DSException e)
        {
            if (notifyListenersOfError)
            {
                this.listeners.handleError(e,getScriptStack().getContext());
            }
            result.addError(e);
        }
        catch(DebugException e)
        {
            if (notifyListenersOfError)
            {
                this.listeners.handleError(e,getScriptStack().getContext());
            }
            result.addError(e);
        }
        return result;
    }

    /**
     * Connects the interpreter to the connection and sets up the command factory.
     *
     * @param connection An initialised connection that this scripting engine may work on
     * @param connProps the connection parameters supplied to the engine
     */
    @Override
    public void initialise(IConnection connection, ConnectionProperties connProps) throws DebugException {
        // Starts with an empty ScriptStack.
        this.initialise(connection, connProps, new ScriptStack());
    }

    /**
     * Connects the interpreter to the connection and sets up the command factory.
     *
     * @param connection An initialised connection that this scripting engine may work on
     * @param connProps the connection parameters supplied to the engine
     * @param scriptStack the initial script
     */
    @Override
    public void initialise(IConnection connection, ConnectionProperties connProps,IScriptStack scriptStack)
            throws DebugException {
    	// The command factory is replaced on every call, even when the interpreter is already
    	// connected and the setup block below is skipped.
    	commandFactory = new TopDsCommandFactory();

        this.interpreterRegistry.initialise(connection, connProps);

    	this.connection.setConnection(connection);
        // From here on the local variable refers to the holder's wrapped connection rather than
        // the one passed in.
        connection = this.connection.getConnection();	//get the wrapped object.
    	// The connect, symbol and observer setup runs only once; up is set true only after it all
    	// succeeds, so a later call skips it.
    	if(!up)
        {
    		DebugException ex = null;
    		try
            {
    			// An already-connected connection is reused; otherwise the connection properties
    			// are used to connect.
    			if(!connection.isConnected())
    			{
    				connection.connect(connProps);
    			}
                // The convenience symbols are created before the state exists. Their readers look
                // at the state field only when evaluated, so they must not be evaluated until the
                // assignment below.
                DateTimeVariable.addToSymbolContext(connection.getSymbolController());
                TimeMSVariable.addToSymbolContext(connection.getSymbolController());
                // A null kind gives $thread, which reads the context's debugger identifier; CORE
                // gives $core, which reads the identifier of the underlying core context.
                addCurrentExecutionContextSymbol(connection.getSymbolController(),null,"thread");
                addCurrentExecutionContextSymbol(connection.getSymbolController(),ExecutionContextKind.CORE,"core");
                addCurrentPIDSymbol(connection.getSymbolController());
                addCurrentVMIDSymbol(connection.getSymbolController());
                addGlobalSymbols(connection.getSymbolController());

                //Ok, the interpreters can have their own registry so that for
                //each interpreter we don't have to open up another connection
                //to the engine, however if none gets spun up for us, we should
                //do it here.
                if(selfRegistry)
                    this.interpreterRegistry.initialise(connection, connProps);

                // The state needs the live connection, and initSettings runs before any image
                // loading or observers use it.
                state = new DSInternalState(this, connection);
                state.initSettings();
                if (connProps != null)
                {
	                // An image given in the connection properties is loaded only if the file
	                // exists, at the zero address of the current context's execution address
	                // space, and its symbols are loaded too.
	                if(connProps.contains(ConnectionProperties.IMAGE))
	                {
	                	IImageControl imageControl = connection.getImageControl();
	                	File image = connProps.getProperty(ConnectionProperties.IMAGE);
	                	if (image != null && image.exists())
	                	{
	                    	IExecutionContext execContext = state.getCurrentExecutionContext();
	                    	IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
		                    imageControl.loadImage(execContext, new NullProgressMonitor(),
		                                                   image, connection.getAddressFactory().getZeroAddress(addressSpace), null);
		                    ISymbol imageSymbol = imageControl.loadSymbols(execContext, new NullProgressMonitor(), image, null, false, false, null);
		                    // The image architecture comes from its build attributes. An image
		                    // that does not match the target is only reported at debug level and
		                    // is still used, and a target architecture that cannot be read yet is
		                    // ignored.
		                    IArchitecture imageArch = ELFBuildAttributesParser.parseBuildAttributes(imageSymbol);
		                    try
		                    {
		                    	IArchitecture targetArch = connection.getTargetDetails().getArchitecture();
		                    	if (!(targetArch.isCompatibleWith(imageArch)))
		                    	{
	                                IArchitecture minArch = imageArch.getCompatibleArchitecture();
	                                if (minArch == null)
	                                {
			                    		log.debug(Messages.IMAGE_NOT_SUITABLE_FOR_ARCH.format(image, targetArch));
	                                }
	                                else
	                                {
	                                    log.debug(Messages.IMAGE_NOT_SUITABLE_FOR_ARCH_MIN_ARCH.format(image, targetArch, minArch));
	                                }
		                    	}
		                    }
		                    catch (DebugException de)
		                    {
		                    	//The architecture can be unknown at this point, so catch the
		                    	//exception here and don't complain
		                    }
	                	}
	                }
                }

                //Now register for these events.
            	resetEventObserver = new ResetEventObserver();
            	executionStateChangedEventObserver = new ExecutionStateChangedEventObserver(connection, state, interpreterRegistry);
            	appExitEventObserver =  new ApplicationExitObserver(state);
            	bpHitEventObserver = new BreakpointHitEventObserver(state);
                execContextChangedObserver = new ExecutionContextChangedObserver(state);

                connection.getEventManager().addEventObserver(ResetEvent.class, resetEventObserver);
            	connection.getEventManager().addEventObserver(ExecutionStateChangedEvent.class, executionStateChangedEventObserver);
            	connection.getEventManager().addEventObserver(TargetDeviceDisconnectedEvent.class, appExitEventObserver);
            	connection.getEventManager().addEventObserver(BreakpointHitEvent.class, bpHitEventObserver);
                connection.getEventManager().addEventObserver(ExecutionContextChangedEvent.class, execContextChangedObserver);
                // The state is also registered as a variable resolver for source location lookups;
                // terminate removes it again.
                connection.getSymbolController().getSourceLocate().addVariableResolver((ILocateVariableResolver)state);

                // Data-model commands go under "info", so they need the factory created above.
                createDataModelInfoCommands(connection);

            }
    		catch(DebugException e)
    		{
    		    ex = e;
    		    throw new DSException(Messages.FAILED_CONNECTION, e);
    		}
    		finally
    		{
    		    if (ex != null)
                {
        		    try
                    {
            		    connection.disconnect();
                    }
        		    catch (DebugException e2)
                    {
                        log.warn(Messages.FAILED_DISCONNECT, e2);
                    }
                    catch (RuntimeException e2)
                    {
                        log.warn(Messages.FAILED_DISCONNECT, e2);
                    }
                    catch (Error e2)
                    {
                        log.warn(Messages.FAILED_DISCONNECT, e2);
                    }
                }
    		}
    		up = true;
        }
        initialised = true;
    }

    /**
     * Disconnects the interpreter from the core and removes the command factory.
     */
    @Override
    public void terminate() throws DebugException
    {
    	// Does nothing unless initialise finished its setup block.
    	if(up)
        {
			commandFactory = null;
			IConnection engine = connection.getConnection();
        	try{
        		// The resolver and each observer are removed with the same instances that
        		// initialise registered.
        		engine.getSymbolController().getSourceLocate().removeVariableResolver((ILocateVariableResolver)state);

        		engine.getEventManager().removeEventObserver(ResetEvent.class, resetEventObserver);
        		engine.getEventManager().removeEventObserver(ExecutionStateChangedEvent.class, executionStateChangedEventObserver);
        		engine.getEventManager().removeEventObserver(TargetDeviceDisconnectedEvent.class, appExitEventObserver);
        		engine.getEventManager().removeEventObserver(BreakpointHitEvent.class, bpHitEventObserver);
                engine.getEventManager().removeEventObserver(ExecutionContextChangedEvent.class, execContextChangedObserver);
        	}
        	catch(DebugException de)
        	{
        		throw new DSException(Messages.FAILED_DISCONNECT, de);
        	}
        	finally
        	{
        		// The engine is destroyed on its own thread through an engine task, and only then
        		// is the holder cleared.
        		engine.execute(new IEngineTask<DebugException, Void>()
				{
        			public Void run() throws DebugException
					{
						engine.destroy();
	        			return null;
					}
				}) ;
    			connection.setConnection(null);
        		up = false;
        	}
        }
    }

    /**
     * Adds one "info" subcommand for each data model the connection reports; a connection without
     * data model support raises FeatureNotSupportedException, which leaves "info" unchanged.
     */
    @SuppressWarnings("unchecked")
    private void createDataModelInfoCommands(IConnection connection) throws DebugException
    {
        try
        {
            DSCommandFactory factory = commandFactory;

            ICommandHandle handle = factory.lookupCommand("info");
            List<IDataModel> dataModels = connection.getDataModelControl().getDataModels();
            for(IDataModel dataModel : dataModels)
            {
                handle.getChildFactory().addCommand(new DataModelHandle(dataModel, handle, CommandGroup.INFO));
            }
        }
        catch(FeatureNotSupportedException e)
        {
            // This is not an error if the connection doesn't support data models
        }
    }

    /**
     * Creates a case-insensitive, int-typed "$" symbol, such as $thread or $core, whose value is
     * worked out again from the execution context on every read.
     */
    private void addCurrentExecutionContextSymbol(ISymbolController controller, ExecutionContextKind wantedKind, String name) throws DebugException
    {
        ISymbolFactory symbolFactory = controller.getSymbolTable().getSymbolFactory();
        IRootSymbol rootSymbol = controller.getSymbolTable().getRootSymbol();
        ICurrentExecutionContextSymbol symbol = symbolFactory.createCurrentExecutionContextSymbol(
                        rootSymbol, "$" + name, null);

        ITypeSymbol intType = SymbolUtil.findBaseTypeSymbol(controller.getSymbolTable(), "int");
        symbol.setType(intType);
        symbol.setCaseInsensitiveName(Boolean.TRUE);

        ILocation execContextLoc = new AbstractLocation(32,32,0)
        {
            // Assigning to the symbol runs the matching command through executeLine with error
            // notification; for example, writing 2 to $core runs "core 2".
            public void writeTyped(IExecutionContext execContext, byte[] data,int wordSize) throws DebugException, TargetException
            {
                int n = ByteManipulator.intFromBytes(data);
                String command = name + " " + n;
                executeLine(command, execContext, true);
            }
            public byte[] readTyped(IExecutionContext execContext,int wordSize) throws DebugException
            {
                // With a null context the value is -1. For CORE the context itself is used when it
                // is a core; otherwise the UNDERLYING_EXEC_CONTEXT property is used, and -1 if
                // neither applies.
                int val;
                if(execContext != null)
                {
                    if(wantedKind == ExecutionContextKind.CORE)
                    {
                        ExecutionContextProperties props = execContext.getContextProperties();
                        IExecutionContext coreContext = null;
                        if(execContext.getKind() == ExecutionContextKind.CORE)
                            coreContext = execContext;
                        else if(props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
                            coreContext = props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
                        if(coreContext != null)
                            val = (int) coreContext.getIdentifier();
                        else
                            val = -1;
                    }
                    else
                        val = execContext.getDebuggerIdentifier();
                }
                else
                    val = -1;
                return ByteManipulator.bytesFromInt(val);
            }
            public LocationKind getKind()
            {
                return LocationKind.LOCATION_VALUE;
            }
            // Returning true is what allows assignment to these symbols to reach writeTyped.
            public boolean isLvalue()
            {
                return true;
            }
        };
        symbol.getProperties().setLocation(new LocationDescription(execContextLoc));
    }

    /**
     * Creates $pid, typed long, whose value is the context's identifier, or -1 when there is no
     * context.
     */
    private void addCurrentPIDSymbol(ISymbolController context) throws DebugException{
        ISymbolFactory symbolFactory = context.getSymbolTable().getSymbolFactory();
        IRootSymbol rootSymbol = context.getSymbolTable().getRootSymbol();

        ICurrentExecutionContextSymbol symbol = symbolFactory.createCurrentExecutionContextSymbol(rootSymbol, "$pid", null);


        ITypeSymbol longType = SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "long");
        symbol.setType(longType);
        symbol.setCaseInsensitiveName(Boolean.TRUE);

        ILocation pidLoc = new AbstractLocation(32,32,0)
        {
            // Writes are ignored, so an assignment to $pid leaves the value unchanged.
            public void writeTyped(IExecutionContext execContext, byte[] data,int wordSize) throws DebugException, TargetException
            {
                //no assignment support.
            }


            public byte[] readTyped(IExecutionContext execContext,int wordSize) throws DebugException, TargetException
            {
                if(execContext != null)
                {
                    try
                    {
                        // A NumberFormatException during the conversion falls through to the same
                        // -1 used for a null context.
                        return ByteManipulator.bytesFromLong(Long.valueOf(execContext.getIdentifier()));
                    }
                    catch (NumberFormatException e)
                    {
                        // fall through to the default value
                    }
                }
                return ByteManipulator.bytesFromLong(-1l);
            }

            public LocationKind getKind()
            {
                return LocationKind.LOCATION_VALUE;
            }
        };
        symbol.getProperties().setLocation(new LocationDescription(pidLoc));
    }

    /**
     * Creates $vmid only when the connection reports the HAS_VIRTUALIZATION capability; otherwise
     * the symbol is never defined.
     */
    private void addCurrentVMIDSymbol(ISymbolController controller) throws DebugException
    {
        if(controller.getConnection().getCapabilities().checkIf(ConnectionCapabilities.HAS_VIRTUALIZATION))
        {
            ISymbolTable table = controller.getSymbolTable();
            ISymbolFactory symbolFactory = table.getSymbolFactory();
            IRootSymbol rootSymbol = table.getRootSymbol();
            ICurrentVmidSymbol symbol = symbolFactory.createCurrentVmidSymbol(rootSymbol,"$vmid");
            ITypeSymbol intType = SymbolUtil.findBaseTypeSymbol(table, "int");
            symbol.setType(intType);
            symbol.setCaseInsensitiveName(Boolean.TRUE);
            ILocation vmidLoc = new AbstractLocation(32,32,0)
            {
                // Assignments to $vmid are accepted and ignored.
                public void writeTyped(IExecutionContext execContext,byte[] data,int wordSize) throws DebugException, TargetException
                {
                //this is a harmless implementation for now.
                }

                public byte[] readTyped(IExecutionContext execContext,int wordSize) throws DebugException, TargetException
                {
                // This local variable named state shadows the interpreter's state field within
                // this method.
                IVirtualizationState state = getConnection().getVirtualizationState();
                Integer mVMID = state.getCurrentVirtualMachineID(execContext);
                byte[] ret;
                // No current virtual machine ID gives an empty byte array instead of a number.
                if (mVMID == null)
                	ret = new byte[0];
                else
                	ret = ByteManipulator.bytesFromInt(mVMID);
                return ret;
                }

                public LocationKind getKind()
                {
                return LocationKind.LOCATION_VALUE;
                }
            };
            symbol.setLocation(new LocationDescription(vmidLoc));
        }
    }


    /**
     * Defines string-valued symbols backed by the interpreter state, plus $entrypoint, which is
     * read from the image control each time it is evaluated.
     */
    private void addGlobalSymbols(ISymbolController context) throws DebugException
    {
    	//Device Variable expressions e.g. $cdir - returns a pointer to a location within our interpreter
    	ISymbolFactory symbolFactory = context.getSymbolTable().getSymbolFactory();
    	IRootSymbol rootSymbol = context.getSymbolTable().getRootSymbol();

    	ITypeSymbol charSymbol = SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char");
    	// An array of char marked as a string literal, so values show as text and not as element
    	// lists.
    	IArrayTypeSymbol charPointerType = symbolFactory.createArrayTypeSymbol(rootSymbol, null, charSymbol);
    	charPointerType.getProperties().setStringLiteral(true);

        for(final String symbolName : new String[]{"$cdir","$sdir","$idir","$cwd"})
        {
        	ILocationDescription location = new ILocationDescription()
			{
				public IExpressionValue evaluate(ISymbolContext context, ITypeSymbol type)
						throws DebugException, TargetException
				{
					// The leading "$" is removed to form the state key, so $cwd reads "cwd". A
					// null value becomes an empty string, and the size in bits is the byte count
					// times 8; for example, "abc" gives 3 bytes and 24 bits.
					String value = state.getValue(symbolName.substring(1));
                    if(value == null)
                        value = "";
                    // getBytes without a charset uses the platform default encoding.
                    byte[] bytes = value.getBytes();
					LocationValue loc = new LocationValue(bytes.length*8,bytes.length*8,0,bytes, ByteOrder.BE);
					return new ExpressionValue(context, type, loc);
				}
			};
			ISymbol symbol = symbolFactory.createVariableSymbol(rootSymbol, symbolName, charPointerType, location);
			symbol.getProperties().setCaseInsensitiveName(Boolean.TRUE);
        }

        ITypeSymbol unsignedLongLongSymbol = SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "unsigned long long");

        for(final String symbolName : new String[]{"$entrypoint"})
        {
			ILocationDescription location = new ILocationDescription()
            {
                @Override
                public IExpressionValue evaluate(ISymbolContext context,
                        ITypeSymbol type) throws DebugException, TargetException
                {
                    // The entry point is fetched at evaluation time, so it follows whichever image
                    // is currently loaded; with none set, evaluation fails with
                    // ENTRY_POINT_NOT_SET.
                    IAddress entryPoint = connection.getConnection().getImageControl().getEntryPoint();
                    if (entryPoint == null)
                    {
                        throw new DebugException(Messages.ENTRY_POINT_NOT_SET);
                    }
                    // The width in bits comes from the address itself, not from the unsigned long
                    // long type.
                    LocationAddressValue loc = new LocationAddressValue(entryPoint, entryPoint.getSizeInBits(), ByteOrder.BE);
                    return new ExpressionValue(context, type, loc);
                }
            };
            ISymbol symbol = symbolFactory.createVariableSymbol(rootSymbol, symbolName, unsignedLongLongSymbol, location);
            symbol.getProperties().setCaseInsensitiveName(Boolean.TRUE);
        }
    }

    @Override
    public ScriptingLanguage getLanguage()
    {
        return ScriptingLanguage.DS;
    }

    /** The interpreter registry for this interpreter */
    public InterpreterRegistry getInterpreterRegistry()
    {
        return interpreterRegistry;
    }

    /** Provides access to the DS engine connection  */
    public IConnection getConnection() throws DSException
    {
        return connection.getConnection();
    }

    /** Provides access to the shared state of this shell */
    public ISharedInterpreterState getSharedState()
    {
        // The shared state belongs to the registry, so every interpreter in the same registry sees
        // the same verbose and stop flags.
        return this.interpreterRegistry.getState();
    }

    /** Returns a list of all command names, including the settings commands. */
    @Override
    public Set<String> getCommandList()
    {
        // The list is built once and cached until setCommandListDirty clears it. If the settings
        // registry cannot be read, only the factory's names are returned and nothing is cached, so
        // the next call tries again.
        if(commandsList == null)
        {
            Set<String> commands = commandFactory.listCommandNames();
            try
            {
                ISettingsRegistry registry = this.getConnection().getSettingsRegistry();
                ISettingsGroup group = registry.getRootGroup();
                addCommandToList(commands, group, "set");
                addCommandToList(commands, group, "show");
                commandsList = commands;
            }
            catch(DSException e)
            {
                if(log.isDebugEnabled())
                    log.debug(Messages.UNABLE_TO_GET_COMMAND_LIST,e);
                return commandFactory.listCommandNames();
            }
            catch(SettingsException e)
            {
                if(log.isDebugEnabled())
                    log.debug(Messages.UNABLE_TO_GET_COMMAND_LIST,e);
                return commandFactory.listCommandNames();
            }
        }
        return commandsList;
    }

    /** Causes the next call to get the command list to do the lookup again. */
    public void setCommandListDirty()
    {
        commandsList = null;
    }

    /**
     * Recursively adds the command name itself, then one entry per visible setting, then each
     * subgroup with its name added to the prefix. For example, "set" with a subgroup "trace"
     * containing a settable "mode" adds "set", "set trace" and "set trace mode".
     */
    private void  addCommandToList(Set<String> commands, ISettingsGroup group, String name)
    {
        StringBuilder prefix = new StringBuilder();

        commands.add(name);

        if(name.length() > 0)
        {
            prefix.append(name);
            prefix.append(" ");
        }

        for(ISetting setting : group.listSettings())
        {
            if(!setting.isHidden())
            {
                // The startsWith tests work at every depth because nested names always begin with
                // the root "set" or "show"; settings that are neither settable nor showable are
                // left out.
                if(name.startsWith("set") && setting.isSettable())
                    commands.add(prefix + setting.getName());
                else if(name.startsWith("show") && setting.isShowable())
                    commands.add(prefix + setting.getName());
            }
        }
        List<ISettingsGroup> subGroups = group.listSettingGroups();
        if(subGroups != null)
        {
            for(ISettingsGroup subGroup : subGroups)
                this.addCommandToList(commands, subGroup, prefix.toString()+subGroup.getName());
        }
    }

    /**
     * Splits the request on whitespace, resolves each word to its canonical command, then looks up
     * help text; a DSException, such as an ambiguous abbreviation, is logged and its message
     * returned as the help text.
     */
    public String getCommandHelp(String command)
    {
        try
        {
            List<String> commands = Arrays.asList(command.split("\\s+"));
            ICommandHandle handle =
                getCanonicalCommand(getCommandFactory(), commands);
            return getDesc(handle, commands);
        }
        catch (DSException e)
        {
            log.error(e);
            return e.getMessage();
        }
    }

    /**
     * Help comes from the handle when one was found, and otherwise from HelpManager by the full
     * command text. If both are missing, a single word that exactly matches a command group name
     * gives that group's page, and anything else gives the NO_HELP message.
     */
    private String getDesc(ICommandHandle handle, List<String> commands)
        throws DSException
    {
        HelpManager descParser = HelpManager.getInstance();
        String desc = null;
        if(handle != null)
            desc = handle.getTextHelp();
        else
            desc = descParser.getDescription(getFullCommand(commands));
        if(desc == null)
        {
            CommandGroup group = null;

            if(commands.size() == 1)
                group = getGroup(commands.get(0));

            if(group == null)
            {
                return Messages.NO_HELP.format(getFullCommand(commands)).getLocalisedValue();
            }
            desc = HelpManager.getInstance().getGroupPage(group);
        }
        return desc;
    }

    /**
     * Walks the words through nested factories, replacing each resolved word in place with its
     * canonical name; this works because the list from Arrays.asList supports set. A word that is
     * not found stays as typed and leaves the factory unchanged. The walk stops early when a
     * handle has no child factory, and the last lookup's handle is returned, so an unknown final
     * word gives null.
     */
    private ICommandHandle getCanonicalCommand(DSCommandFactory commandFactory, List<String> commands)
            throws DSException
    {
        ListIterator<String> itr = commands.listIterator();
        ICommandHandle handle = null;
        while(itr.hasNext() && commandFactory != null)
        {
            String command = itr.next();

            try
            {
                handle = commandFactory.lookupCommandAndCheckAmbiguous(command);

                if(handle == null)
                    continue;

                itr.set(handle.getCanonicalHandle().getName());
                commandFactory = handle.getChildFactory();
            }
            catch(CharTree.AmbiguousException e)
            {
                CharTree.AmbiguousException ae = e;

                // An ambiguous abbreviation is reported together with every command it could mean,
                // not resolved.
                StringBuilder b = commandFactory.getAmbiguousCommands(command, ae);

                throw new DSException(Messages.AMBIG_HELP.format(command, b.toString()));
            }
            catch (CommandNotFoundException e)
            {
                handle = null;
            }
        }

        return handle;
    }


    /**
     * Returns the command group associated with text.
     * @param text
     * @return
     */
    private CommandGroup getGroup(String text)
    {
        // Matching is exact and case-sensitive against each group's toString.
        for(CommandGroup group : CommandGroup.values())
        {
            if(group.toString().equals(text))
            {
                return group;
            }
        }

        return null;
    }

    private String getFullCommand(List<String> components) {
        StringBuilder builder = new StringBuilder();
        for(String command : components)
        {
            builder.append(command);
            builder.append(' ');
        }
        // Joins the words with single spaces; trim removes the one trailing space.
        return builder.toString().trim();
    }

    /**
     * Has the interpreter been setup with a command factory?
     * If we haven't, nothing can be done.
     * @return true if it has been initialised, else false.
     */
    public boolean isInitialised()
    {
        return initialised;
    }

    /** This is package-private only for tests **/
    void setCommandFactory(DSCommandFactory commandFactory)
    {
        this.commandFactory = commandFactory;
    }

    /** Supplies the prompt, indented by the current scope depth. */
    private final IPromptSupplier promptSupplier = new IPromptSupplier()
    {
        @Override
        public String getPrompt()
        {
            // One space of indent per open scope; for example, depth 2 gives "  >".
            final StringBuilder b = new StringBuilder();
            for(int i=0; i<state.getCurrentScopeState().getScopeDepth(); i++)
                b.append(" ");
            b.append(">");
            return b.toString();
        }
    };


    /** Add external group commands 
     * @throws DSException */
    public void addExternalGroup(final List<String> fullySpecifiedCommand, final String help) throws DSException
    {
        // Every path element is checked against the allowed pattern before the empty-path check;
        // after the group is added, the cached command list is cleared so it includes the new
        // name.
        validateCommandElements(fullySpecifiedCommand);

        if (fullySpecifiedCommand.isEmpty())
            throw new DSException(Messages.NO_COMMAND_NAME_SPECIFIED);

        Tuple<DSCommandFactory,ICommandHandle> appendInfo = getAppendInfo(fullySpecifiedCommand);

        final DSCommandFactory factory = appendInfo.ta;
        final ICommandHandle parentHandle = appendInfo.tb;
        final String leafName = fullySpecifiedCommand.get(fullySpecifiedCommand.size() - 1);

        factory.addCommand(new ExternalCommandGroup(leafName, parentHandle, help));
        setCommandListDirty();
    }

    /**
     * Each element must be one or more ASCII letters, digits, underscores or hyphens; for example,
     * "my-cmd_2" passes and "a.b" fails.
     */
    private final static Pattern COMMAND_ELEMENT_MATCHER = Pattern.compile("[A-Za-z_0-9-]+");

    private void validateCommandElements(List<String> fullySpecifiedCommand) throws DSException
    {
        for (String s : fullySpecifiedCommand)
            if (!(COMMAND_ELEMENT_MATCHER.matcher(s).matches()))
                throw new DSException(Messages.INVALID_COMMAND_COMPONENT.format(s));
    }

    /** Add an external command to the interpreter.
     *
     * @param callback the callback to use
     */
    public void addExternalCommand(IExternalDSCommandCallback callback, final List<String> fullySpecifiedCommand, final String help) throws DSException
    {
        // Same path rules as addExternalGroup, but the last element becomes a callback-backed
        // command in the USERDEFINED group.
        validateCommandElements(fullySpecifiedCommand);

        if (fullySpecifiedCommand.isEmpty())
            throw new DSException(Messages.NO_COMMAND_NAME_SPECIFIED);

        Tuple<DSCommandFactory,ICommandHandle> appendInfo = getAppendInfo(fullySpecifiedCommand);

        final DSCommandFactory factory = appendInfo.ta;
        final ICommandHandle parentHandle = appendInfo.tb;
        final String leafName = fullySpecifiedCommand.get(fullySpecifiedCommand.size() - 1);

        factory.addCommand(new ExternalCommandHandle(leafName, callback, parentHandle, help, CommandGroup.USERDEFINED));
        setCommandListDirty();
    }

    /**
     * Every element except the last must name an existing command that has children; the walk
     * moves into each one's child factory. The returned parent is null for a one-element path; for
     * ["foo","bar"] the factory is foo's child factory and the parent is foo.
     */
    private Tuple<DSCommandFactory,ICommandHandle> getAppendInfo(List<String> fullySpecifiedCommand) throws DSException
    {
        ICommandHandle parentHandle = null;
        DSCommandFactory factory = commandFactory;
        for(int i=0; i<fullySpecifiedCommand.size()-1; i++)
        {
            parentHandle = factory.lookupCommand(fullySpecifiedCommand.get(i));

            if (!parentHandle.hasChildren())
                throw new DSException(Messages.CANNOT_ADD_SUB_COMMAND_TO_LEAF_COMMAND);

            factory = parentHandle.getChildFactory();
        }

        final String leafName = fullySpecifiedCommand.get(fullySpecifiedCommand.size() - 1);

        // Check if a command with the same name exists.
        ICommandHandle leafHandle;
        try
        {
            // An existing built-in leaf cannot be replaced, an existing group only triggers a
            // warning, and a missing leaf is the normal case.
            leafHandle = factory.lookupCommand(leafName);
            if (leafHandle.isBuiltin())
                throw new DSException(Messages.CANNOT_REDEFINE_BUILTIN_COMMAND.format(leafHandle.getName()));
            if (leafHandle.hasChildren())
                log.warn(Messages.REDEFINING_COMMAND_GROUP.format(leafHandle.getName()));
        }
        catch (CommandNotFoundException e)
        {
            leafHandle = null;
        }

        return new Tuple<>(factory, parentHandle);
    }

    public IPromptSupplier getPromptSupplier()
    {
        return promptSupplier;
    }

    private String stripTrailingLineSeparator(String line)
    {
        // Loops so that several trailing separators are all removed, not just the last one.
        while (line.endsWith(Platform.LS))
            line = line.substring(0, line.length() - Platform.LS.length());
        return line;
    }

    protected DebugException error = null;
}
