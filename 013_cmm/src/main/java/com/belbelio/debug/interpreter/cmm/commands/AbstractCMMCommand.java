package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.interpreter.ICMMCommand;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.debug.interpreters.commands.AbstractCommand;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;

/**
 * The base class for all commands that can be executed from the CMM-interpreter.
 */

@SuppressWarnings("synthetic-access")
public abstract class AbstractCMMCommand extends AbstractCommand<CMMInternalState> implements ICMMCommand {

	/** The constant containing the String value for the option "JSON". */
	protected static final String OPTION_JSON = "JSON";
	
	/** The prefix before the command used to target a specific Connection. */
	private char device = 0;

	/** The pre-command.*/
	private String preCommand;

    /** The parameters passed to the command.*/
    private Parameter[] parameters;

    /** The options passed to the command.*/
    private String[][] options;
    /** The set of possible options that are supported by the command. */
    protected Map<String, Boolean> fKnownOptions;
    /** The set of possible parameters that are supported by the command. */
    protected Map<String, Boolean> fKnownParameters;

	/** Any connection properties to override on the target connection before this command is called */
	ConnectionProperties connectionProperties = null;
	
	/**
	 * Gets any connection properties to override on the target connection before this command is called.
	 * @return the connection properties, or null if none are set.
	 */
	public ConnectionProperties getConnectionProperties()
	{
		return connectionProperties;
	}
	
	/**
	 * Sets any connection properties to override on the target connection before this command is called.
	 * @param connectionProperties the connection properties to use.
	 */
	public void setConnectionProperties(ConnectionProperties connectionProperties)
	{
		this.connectionProperties = connectionProperties;
	}
	
    /**
     * Finish all initialization.
     * 
     * @param device the prefix used to direct the command at a specific Connection.
     * @param preCommand the pre-command, if any.
     * @param commandText the main text of the command.
     * @param parameters the parameters to the command.
     * @param options the options to the command.
     */
    protected void initialize( char device, String preCommand, String commandText, Parameter[] parameters, String[][] options ) throws IllegalArgumentException {
        // Fields are stored before any parsing so parseParameters, parseOption and doInitialize
        // can read them through the getters. Parameters are parsed before options.
        this.device = device;
        this.preCommand = preCommand;
        this.commandText = commandText;
        this.parameters = parameters;
        this.options = options;

        // Parse and process parameters
        parseParameters(parameters);

        // Parse and process options
        for ( String[] option: options ) {
            // An empty option array is skipped without error or warning.
            if ( 0 < option.length ) {
                // Element 0 is the option name and the rest are its arguments. For example
                // {"Width","4"} gives args {"4"}; a bare {"JSON"} gives an empty array.
                String[] args = (1 < option.length) ? Arrays.copyOfRange(option, 1, option.length) : new String[0];
                // fKnownOptions must already be set through initializeOptions, or any non-empty
                // option fails here.
                Boolean supported = fKnownOptions.get(option[0]);
                if ( null == supported ) {
                    // Options missing from the map are rejected outright. Options mapped to false
                    // only produce a warning, and the command is still built.
                    throw new IllegalArgumentException(MessageFormat.format("\"{0}\": Unknown option \"{1}\".", toString(), option[0]));
                } else if ( supported ) {
                    // Process the option
                    parseOption(option[0], args);
                } else {
                    // This command doesn't support the option
                    addWarning(Messages.UNSUPPORTED_OPTION.format(option[0]));
                }
            }
        }
        // Runs last so subclasses see the stored fields and everything parsed from parameters and
        // options.
        doInitialize();
    }

    /**
     * Final, so every command follows the same order: validate, execute, then validate output.
     */
    @Override
    public final ICommandResult execute(IConnection connection, IExecutionContext context, CMMInternalState env) {
        // A DebugException from any of the three steps is added to the command result, and that
        // result is returned in place of the output.
        try {
            validateBeforeExecution();
            ICommandResult output = executeImpl(connection, env);
            validateOutput(output);
            return output;
        } catch (DebugException de) {
            getCommandResult().addError(de);
            return getCommandResult();
        }
    }
    
    /**
     * Optional method that can be overridden to validate the command state before execution.
     * Throws a CMMException if anything is wrong.
     * Implementors should add all warnings to the <code>getCommandResult()</code>.
     * @throws CMMException
     */
    protected void validateBeforeExecution() throws CMMException {
        // default no-op implementation
    }
    
    /**
     * Actual execution code for a command. Subclasses should implement this.
     * By default, this fails because the command is unsupported.
     * To support the command, implement this method.
     * @param connection Connection on which to execute
     * @param env	The internal CMM script state
     * @return An ICommandResult instance with the result of the command and any additional warnings/failures.
     * @throws CMMException
     */
    protected ICommandResult executeImpl(IConnection connection, CMMInternalState env)
    		throws CMMException, DebugException {
    	// Commands that do not override executeImpl always fail at run time, never at
    	// construction.
    	throw new CMMException(Messages.UNSUPPORTED_COMMAND.format(this.toString()));
    }
    
    /**
     * Function to handle sub-class specific initialization of the command. Implemented by sub-classes
     * to handle things like interpreting the parameters and options of a command where required.
     */
    protected abstract void doInitialize();
    
    /**
     * Prepare the options map for later use. This should be a map from an option string to a boolean
     * where true means the option is supported, and false means the option will be ignored.
     * If the option is not found, then an error is produced.
     * 
     * @param optionsMap An "empty" map, to be filled out with options.
     */
    protected void initializeOptions(Map<String, Boolean> optionsMap) {
        // Only keeps a reference, so entries added to the map later are still seen during
        // initialize.
        fKnownOptions = optionsMap;
    }
    
    /**
     * Prepare the parameters map for later use. This should be a map from a parameter string to a boolean
     * where true means the parameter is supported, and false means the parameter will be ignored.
     * 
     * @param parameterMap An "empty" map, to be filled out with parameters.
     */
    protected void initializeParameters(Map<String, Boolean> parameterMap) {
        // Only keeps a reference. Nothing in this class reads fKnownParameters.
        fKnownParameters = parameterMap;
    }

    /**
     * Parse the parameters to the command. Can be overridden by sub-classes for custom behaviour.
     * 
     * @param parameters The parameters to the command.
     */
    protected void parseParameters(Parameter[] parameters) {
        // no-op by default
    }
    
    /**
     * Parse the given option. Can be overridden by sub-classes for custom behaviour.
     * 
     * @param option The option itself to parse.
     * @param arguments The arguments to the option, if any.
     */
    protected void parseOption(String option, String[] arguments) {
        // no-op by default
    }

    /**
     * Get the character used to choose a specific connection.
     * @return	The character specifying the target connection.
     */
    public char getDevice() {
    	return device;
    }
    
    /**
     * Get the pre-command string, if any.
     * @return	The pre-command string if any, or null if none specified.
     */
    public String getPreCommand() {
    	return preCommand;
    }
    
    /**
     * Get the command string.
     * @return	The command string.
     */
    public String getCommandText() {
    	return commandText;
    }

    /**
     * Get the list of parameters.
     * @return The list of parameters.
     */
    public Parameter[] getParameters() {
        // A shallow copy. Callers can reorder the returned array but share the Parameter objects.
        return parameters.clone();
    }

    /**
     * Get the list of options.
     * @return The list of options.
     */
    public String[][] getOptions() {
        // Only the outer array is copied; the inner option arrays are shared.
        return options.clone();
    }
    
    /**
     * Rebuilds command text. For device 'B', command "Data.dump", parameter "0x100" and option
     * {"Width","4"} it gives "B::Data.dump 0x100 /Width 4".
     */
    @Override
	public String toString() {
    	StringBuilder sb = new StringBuilder();
    	char device = this.getDevice();
    	// A device of 0 means no connection prefix.
    	if (device != 0) {
    		sb.append(device).append("::");
    	}
    	// The pre-command is joined directly to the command text, with no space between them.
    	if (this.getPreCommand() != null && this.getPreCommand().length() > 0) {
    		sb.append(this.getPreCommand());
    	}
    	sb.append(this.getCommandText());
    	for (Parameter p : this.getParameters()) {
    		sb.append(' ').append(p.getContent());
    	}
    	for (String[] opt : this.getOptions()) {
            if (opt.length > 0) {
                sb.append(' ').append('/').append(opt[0]);
                for (int i = 1; i < opt.length; i++) {
                    sb.append(' ').append(opt[i]);
                }
            }
    	}
    	return sb.toString();
    }
    
    /**
     * Utility method to check whether the user has requested JSON output via an option.
     * @return true if JSON output has been requested, false otherwise.
     */
    protected boolean isOutputJSON() {
    	for (String[] o : this.options) {
    		// Matches "JSON" in any case, but only when the option has no arguments.
    		if ((o.length == 1) && o[0].equalsIgnoreCase(OPTION_JSON)) {
    			return true;
    		}
    	}
    	return false;
    }
}
