package com.belbelio.debug.interpreter.cmm.interpreter;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IPromptSupplier;
import com.belbelio.debug.core.interfaces.interpreter.IScript;
import com.belbelio.debug.core.interfaces.interpreter.IScriptStack;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;
import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.ExecutionStateChangedEventObserver;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.commands.AbstractCMMCommand;
import com.belbelio.debug.interpreter.cmm.commands.AbstractCMMCommandFactory;
import com.belbelio.debug.interpreter.cmm.commands.CMMCommandFactory;
import com.belbelio.debug.interpreter.cmm.commands.help.HelpManager;
import com.belbelio.debug.interpreter.cmm.parser.ParsedCMMCommand;
import com.belbelio.debug.interpreter.cmm.parser.Parser;
import com.belbelio.debug.interpreter.cmm.parser.antlr.CMMParsingException;
import com.belbelio.debug.interpreters.AbstractInterpreter;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.debug.interpreters.Script;
import com.belbelio.debug.interpreters.ScriptStack;
import com.belbelio.debug.interpreters.commands.CommandResult;
import com.belbelio.debug.interpreters.listeners.CLIInterpreterListener;
import com.belbelio.debug.logging.ILogContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.Platform;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The CMM interpreter itself. Parses and runs CMM commands and manages associated data.
 *
 * <p>Contains:</p>
 * <ul>
 * <li>A reference to the {@link InterpreterRegistry}.</li>
 * <li>A command factory.</li>
 * <li>A {@link ConnectionHolder}.</li>
 * </ul>
 */
public class CMMInterpreter extends AbstractInterpreter<ICMMCommand, CMMInternalState>
{

  /** A factory for creating commands. */
  AbstractCMMCommandFactory     commandFactory = new CMMCommandFactory();

  /** A {@link ConnectionProperties} object to pass to commands. */
  private ConnectionProperties  connProps;

  /** Pattern for matching against command lines that are only comments. */
  private static final Pattern COMMENT_LINE = Pattern.compile("^\\s*[;\\/]");

  /** Keeps track of whether this interpreter has been initialised. */
  private boolean               up = false;

  /** Logger. */
  private static final Log      log = LogFactory.getLog(CMMInterpreter.class);

  /** The interpreter registry */
  private InterpreterRegistry   interpreterRegistry;

  /** Whether we created this registry or were passed it */
  private boolean selfRegistry = false;

  /** A holder for a connection */
  private ConnectionHolder      connectionHolder = new ConnectionHolder();

  /** An observer for changes to execution state. */
  private IEventObserver<ExecutionStateChangedEvent>   executionStateChangedObserver;

  /** A prompt supplier for the CMM language */
  private static final IPromptSupplier promptSupplier = new IPromptSupplier() {
    @Override
    public String getPrompt() {
      return ">";
    }
  };

  /** Construct simple interpreter and create local InterpreterRegistry */
  public CMMInterpreter() {
    this(new InterpreterRegistry());
    // Set after the delegating constructor, which registered with this new registry. Only a
    // registry created here is initialised later by initialise().
    selfRegistry = true;
  }

  /**
   * Construct an interpreter with the given registry.
   * @param interpreterRegistry
   */
  public CMMInterpreter(InterpreterRegistry interpreterRegistry) {
    super(ScriptingLanguage.CMM.toString());
    this.state = new CMMInternalState(this);
    this.interpreterRegistry = interpreterRegistry;
    if (this.interpreterRegistry != null) {
      this.interpreterRegistry.addInterpreter(this);
    }
    this.addListener(new CLIInterpreterListener());
  }

  /**
   * Reads in the given script file and executes each line.
   *
   * There isn't an intrinsic need for an execution context to be provided as most commands are not
   * context-specific (e.g. break.s. in CMM is general across all execution contexts).
   *
   * @param script        A file that needs executing.
   * @param execContext   An execution context object if specified (may be null), else should default to the current
   *                      execution context.
   * @param stepThrough   Passed inverted to the {@link Script} being run.
   * @param args          Any arguments to the script. Must be empty for CMM scripts.
   *
   * @throws              IOException
   * @throws              DebugException
   */
  @Override
  public void executeScript(final File script, final @Nullable IExecutionContext execContext, boolean stepThrough, List<String> args) throws IOException, DebugException {

    // Runs before the push, so a rejected call leaves the script stack untouched.
    checkNoScriptArgumentsGiven(args);

    // Set up a Script object to run down the list of lines in a file one-by-one
    IScript s = new Script(script, !stepThrough);
    // Everything after the push sits in try/finally so the stack is popped even when a line
    // throws. Otherwise a stale current script and log context would remain.
    try {
      // Push this script onto the stack because we're now running it
      getScriptStack().push(s);

      // Use the default implementation in AbstractInterpreter
      executeBatch(s, execContext);
    }
    finally {
      // We have to reset the VERBOSE settings in case we set it in the script.
      if ((getSharedState().scriptWhoSetVerbose() != null) && getSharedState().scriptWhoSetVerbose().equals(script)) {
        // Verbose is cleared only by the script that enabled it, matched by File equality. A
        // nested script cannot switch off its caller's verbose mode.
        getSharedState().setVerbose(null);
      }

      // We have to remove the script from the stack
      getScriptStack().pop();
      // Read after the pop: this is the caller of the finished script, or null at top level.
      IScript currentScript = getScriptStack().getCurrentScript();
      // The current script could be an interactive script - if it is and we set STOP on a nested interpretation then reset it
      if (currentScript != null && currentScript.getFile() == null) {
        // A caller with no file is an interactive session, so a stop raised in the nested script
        // must not carry back into it.
        getSharedState().setToStop(false);
      }

      // Ensure we reset the stop flag once no script is running.
      if (getScriptStack().isEmpty()) {
        getSharedState().setToStop(false);
      }
    }
  }

  /**
   * Parses a line into a command, which is then executed locally using execute().
   * Will return a ICommandResult object containing any errors.
   *
   * @param line                    A line to execute. Must be no multiline command.
   * @param execContext             Expects an execution context object (may be null), else defaults to the current
   *                                execution context.
   * @param reportErrorsToListener  Unused for CMM implementation
   *
   * @throws CMMException 
   */
  @Override
  public ICommandResult executeLine(String line, @Nullable IExecutionContext execContext, boolean reportErrorsToListener) throws CMMException {

    // Empty and comment lines return this result unchanged, with no errors.
    ICommandResult o = new CommandResult();

    // Trim ahead and behind.
    line = line.trim();

    // Checked after trimming, so a single trailing line separator is stripped and accepted.
    // Multi-line input is rejected with an unchecked exception rather than a result error.
    if (line.contains(Platform.LS)) {
      throw new IllegalArgumentException(Messages.MULTI_LINE_COMMAND.format(line).getLocalisedValue());
    }

    // Check for empty lines (after trimming) and comment lines. Don't log these.
    if (line.isEmpty() || COMMENT_LINE.matcher(line).find()) {
      // A comment line is one whose first non-blank character is ';' or '/', e.g. "; note" or
      // "//note". It is never parsed or sent to listeners.
      return o;
    }

    // Only lines that reach parsing are echoed; blank and comment lines returned above never are.
    if ((this.getSharedState() != null) && (this.getSharedState().scriptWhoSetVerbose() != null)) {
      log.info(Messages.SCRIPT_VERBOSE_MESSAGE.format(line));
    }

    // Create a ParsedCMMCommand from the CMM command line. This is a class that stores the fully parsed command.
    // Nothing specific to the command itself is done here, it's all generic parsing.
    ParsedCMMCommand pcc;
    try {
      pcc = Parser.parseLine(line);
      // A null parse result becomes a CMMException thrown to the caller. A CMMParsingException, by
      // contrast, is reported in the result.
      if (pcc == null) {
        throw new CMMException(Messages.UNABLE_TO_PARSE_LINE.format(line));
      }
    }
    catch (CMMParsingException pe) {
      // Parse errors are passed to the script error handler and returned in the result, not
      // thrown.
      handleScriptError(pe.getDebugException());
      o.addError(pe.getDebugException());
      return o;
    }

    try {
      // Build a command object. A command rejects a wrong parameter or option here, and that is
      // reported as this line's error like any other.
      AbstractCMMCommand cmd;
      try {
        cmd = commandFactory.createCommand(pcc.device, pcc.precommand, pcc.command, pcc.parameters, pcc.options);
      }
      catch (IllegalArgumentException e) {
        throw new CMMException(Messages.NON_LOCALISABLE_MESSAGE.format(e.getLocalizedMessage()), e);
      }
      catch (RuntimeException e) {
        // Any other failure, such as an option without its value, is wrapped as execute() does.
        throw new CMMException(Messages.INTERNAL_ERROR.format(line), e);
      }
      // These are the properties saved by the first initialise(); before that call they are null.
      cmd.setConnectionProperties(connProps);

      // Fall back to the current execution context if none was given
      if (execContext == null) {
        // A null context is replaced here because execute() requires a non-null one.
        execContext = state.getCurrentExecutionContext();
      }
      // Execute the command. Note that o gets overwritten here.
      o = execute(execContext, cmd);

      if (!listeners.isErrorFree()) {
        // If the listener is collecting errors then generate a stack trace with the error
        this.handleScriptError(null);
      }

    }
    catch (DebugException e) {
      // If execute() threw, o is still the empty result created at the top, so it holds only this
      // error.
      o.addError(e);
      this.handleScriptError(e);
    }
    return o;
  }

  /**
   * Execute a command within a single engine task, see <link>connection.execute</link>
   * This will also notify any listeners of the execution.
   *
   * @param execContext
   * @param cmd
   * @return command result
   * @throws DebugException 
   */
  private ICommandResult execute(@Nonnull final IExecutionContext execContext, final AbstractCMMCommand cmd)
         throws DebugException {

    try {
      final ICommandResult r;
      log.debug("Executing CMM command '"+cmd.getCommandText()+"'");
      // The command runs inside one engine task on the held connection. With no connection this
      // throws CMMException before any task runs. Listeners are notified only when the task
      // returns normally.
      r = connectionHolder.getConnection().execute(new IEngineTask<CMMException, ICommandResult>() {
        @Override
        public ICommandResult run() throws CMMException {
          // The connection is fetched again inside the task, so the task uses whatever is held
          // when it runs.
          return cmd.execute(connectionHolder.getConnection(), execContext, state);
        }
      });


      // Make any listeners aware that the execution has taken place.
      listeners.commandExecuted(r, getContext());
      return r;

    }
    catch (RuntimeException e) {
      // Unchecked failures from the command are wrapped in a CMMException carrying the command
      // text.
      throw new CMMException(Messages.INTERNAL_ERROR.format(cmd.getCommandText()), e);
    }
  }

  /**
   * Called to signal that the interpreter can be initialised. The connection is always updated, but state objects
   * are only initialised on the first call.
   */
  @Override
  public void initialise(IConnection connection, ConnectionProperties connProps) throws DebugException {
    this.initialise(connection, connProps, new ScriptStack());
  }

  /**
   * Called to signal the interpreter can be initialised
   * @param connection the engine connection
   * @param connProps the connection properties passed to commands
   * @param scriptStack the script stack implementation
   */
  public void initialise(IConnection connection, ConnectionProperties connProps, IScriptStack scriptStack) throws DebugException {
    // always set new connection
    connectionHolder.setConnection(connection);

    // but only initialise state objects the first time
    if (!up) {
      // remember the properties for constructing commands
      this.connProps = connProps;

      // an observer for execution state changes
      executionStateChangedObserver = new ExecutionStateChangedEventObserver();

      // Only a registry created by the no-argument constructor is initialised here; a registry
      // passed in is not.
      if (this.selfRegistry) {
        // we need to start up the registry if it was ours
        this.interpreterRegistry.initialise(connectionHolder.getConnection(), connProps);
      }

      // register for any events emitted by execution
      connectionHolder.getConnection().getEventManager().addEventObserver(ExecutionStateChangedEvent.class, executionStateChangedObserver);

      // set up is complete
      up = true;
    }
  }

  @Override
  public void terminate() throws DebugException {
    // Does nothing unless initialise() ran. Afterwards up is false, so a later initialise() stores
    // new properties and registers a new observer.
    if (up) {
      try {
        // remove any observers we registered
        connectionHolder.getConnection().getEventManager().removeEventObserver(ExecutionStateChangedEvent.class, executionStateChangedObserver);
      } finally {
        // Destroy and drop the connection
        connectionHolder.getConnection().destroy();
        // Inside finally, so the holder is emptied and up reset even if removing the observer
        // fails.
        connectionHolder.setConnection(null);
        up = false;
      }
    }
  }

  @Override
  public boolean isInitialised() {
    return up;
  }

  /**
   * Get a log context associated with the current execution stack.
   */
  private ILogContext getContext() {
    return this.getScriptStack().getContext();
  }

  @Override
  public ScriptingLanguage getLanguage() {
    return ScriptingLanguage.CMM;
  }

  @Override
  public InterpreterRegistry getInterpreterRegistry() {
    return this.interpreterRegistry;
  }

  @Override
  public ISharedInterpreterState getSharedState() {
    return interpreterRegistry.getState();
  }

  public Set<String> getCommandList() {
    return commandFactory.listCommandNames();
  }

  public String getCommandHelp(String command) {
    try {
      // A lookup failure is logged and its message returned as the help text, so callers always
      // get a string back.
      return HelpManager.getInstance().getDescription(command);
    } catch (CMMException e) {
      log.error(e);
      return e.getMessage();
    }
  }

  @Override
  public IPromptSupplier getPromptSupplier() {
    return promptSupplier;
  }

  @Override
  public boolean canHandleScript(File f) {
    // The extension check is case-insensitive: "INIT.CMM" and "setup.T32" both match.
    String name = f.getName().toLowerCase();
    if ((!name.endsWith(".cmm")) && (!name.endsWith(".t32"))){
      return false;
    }
    return true;
  }

}
