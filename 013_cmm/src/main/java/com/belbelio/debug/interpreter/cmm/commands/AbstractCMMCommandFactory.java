package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.debug.interpreter.cmm.parser.ParsedCMMCommand;
import com.belbelio.debug.interpreter.cmm.parser.Parser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A factory class for constructing command instances.
 */

public abstract class AbstractCMMCommandFactory {

	/** A String identifying this factory. This is used to choose the correct factory for the client. */
	private String fId;
	/** A map from command name to the command class to instantiate. */
	Map<String, Class<? extends AbstractCMMCommand>> fCommands;
	
	/** A map from command class to a map from the name of the option (as a String) to whether that option is supported (Boolean). */
	Map<Class<? extends AbstractCMMCommand>, Map<String, Boolean>> fAllOptions;

	/** A map from command class to a map from the name of the parameter (as a String) to whether that parameter is supported (Boolean). */
	Map<Class<? extends AbstractCMMCommand>, Map<String, Boolean>> fAllParameters;

	/**
	 * Initializes the factory's id, command map, options map and parameter map.
	 * Calls abstract method <code>initialize()</code>.
	 * @param id the identifier of this factory.
	 */
	public AbstractCMMCommandFactory(String id) {
		// All maps are created before initialize() runs, because subclasses fill them in that
		// call. Subclass field initializers have not run yet at that point.
		fId = id;
		fCommands = new HashMap<>();
        fAllOptions = new HashMap<>();
        fAllParameters = new HashMap<>();
        initialize();
	}

	/**
     * Get a set of command names that are supported by this factory instance.
     * @return the supported command names.
     */
    public Set<String> listCommandNames() {
        // Returns the map's live key set, so it reflects later changes and is emptied by
        // dispose().
        return fCommands.keySet();
    }
    
    /**
     * Dispose of the factory instance by clearing each sub-collection.
     */
    public void dispose() {
        // Dispose of the commands
        fCommands.clear();
        // Dispose of the options
        for( Map<String, Boolean> optionsMap: fAllOptions.values()) {
            optionsMap.clear();
        }
        fAllOptions.clear();
        // Dispose of the parameters
        for( Map<String, Boolean> paramsMap: fAllParameters.values()) {
            paramsMap.clear();
        }
        fAllParameters.clear();
    }
    
    /**
     * Get the ID of this factory instance - used to determine which is correct for a given client.
     * @return the identifier of this factory.
     */
    public String getId() {
        return fId;
    }

    /**
     * Initialize the factory by populating the command map and the options and parameters maps with the
     * specific commands supported by the factory.
     */
    abstract void initialize();

	/**
	 * Construct an AbstractCMMCommand object that is ready for execution.
	 * @param device the prefix used to direct the command at a specific Connection, if any.
	 * @param precommand the precommand, if any.
	 * @param command the main command. 
	 * @param parameters the list of parameters.
	 * @param options the list of options.
	 * @return an AbstractCMMCommand object for use in execution.
	 * @throws CMMException
	 */
	public AbstractCMMCommand createCommand(Character device, Parser.Token precommand, Parser.Token[] command, Parameter[] parameters, ParsedCMMCommand.Option[] options)
	        throws CMMException {
	    // Flattens each parsed option into a string array, name first and then its arguments. An
	    // option with two arguments becomes an array of length 3.
	    String[][] optStrings = new String[options.length][];
	    for (int i=0; i<options.length; i++) {
	        ParsedCMMCommand.Option opt = options[i];
	        optStrings[i] = new String[1 + opt.arguments.length];
	        optStrings[i][0] = Parser.Token.getCMMName(opt.option);
	        for (int j=0; j<opt.arguments.length; j++) {
	            optStrings[i][j+1] = opt.arguments[j];
	        }
	    }

	    // A null device becomes 0, meaning no prefix. A null pre-command stays null, which
	    // toString skips.
	    return createCommand(device != null ? device : 0, precommand != null ? precommand.getCMMName() : null, Parser.Token.getCMMName(command), parameters, optStrings);
	}
	
	/**
	 * Construct an AbstractCMMCommand object that is ready for execution.
	 * 
     * @param device
	 * @param preCommand
	 * @param commandText
	 * @param parameters
	 * @param options
	 * @return an AbstractCMMCommand object for use in execution.
	 * @throws CMMException
	 */
    public AbstractCMMCommand createCommand(char device, String preCommand, String commandText, Parameter[] parameters, String[][] options)
            throws CMMException {
        // The command name is looked up in the HashMap exactly as given, so the match is
        // case-sensitive.
        AbstractCMMCommand command = null;
        // Construct the command based on the factory map
        Class<? extends AbstractCMMCommand> clazz = fCommands.get(commandText);
        // No command will be found if the command is not in the map
        if (null != clazz) {
            try {
                // Needs an accessible no-argument constructor. Classes without one report
                // COMMAND_UNSUPPORTED rather than a reflection error.
                command = clazz.newInstance();
            } catch (InstantiationException e) {
                throw new CMMException(Messages.COMMAND_UNSUPPORTED.format(commandText));
            } catch (IllegalAccessException e) {
                throw new CMMException(Messages.COMMAND_UNSUPPORTED.format(commandText));
            }
            // Get a map of supported options and initialize the
            // map if it does not already exist
            Map<String, Boolean> commandOptions = fAllOptions.get(clazz);
            // A fresh empty map is handed to the command here. Its supported options come only
            // from whatever the command adds to that map.
            if (null == commandOptions) {
                commandOptions = new HashMap<String, Boolean>();
                command.initializeOptions(commandOptions);
            }
            // Get a map of supported parameters and initialize the
            // map if it does not already exist
            Map<String, Boolean> commandParams = fAllParameters.get(clazz);
            if (null == commandParams) {
                commandParams = new HashMap<String, Boolean>();
                command.initializeParameters(commandParams);
            }
            // Runs after the maps are handed over, because initialize looks up every option in
            // fKnownOptions.
            command.initialize( device, preCommand, commandText, parameters, options );
        } else {
            // Names with no registered class fail with UNKNOWN_COMMAND and no instance is created.
            throw new CMMException(Messages.UNKNOWN_COMMAND.format(commandText));
        }

        return command;
    }

	/**
	 * Construct an AbstractCMMCommand object that is ready for execution.
	 * this is intended for debugger command processors commands and not CMM script commands
	 * as the parameters are converted to and from String.
	 * 
	 * @param device
	 * @param preCommand
	 * @param commandText
	 * @param parameters
	 * @param options
	 * @return an AbstractCMMCommand object for use in execution.
	 * @throws CMMException
	 */
    public AbstractCMMCommand createCommand(char device, String preCommand, String commandText, String[] parameters, String[][] options)
            throws CMMException {
		// Convert parameters to Parameter objects
		Parameter[] params = new Parameter[parameters.length];
		// Each string is wrapped as a Parameter, then the same path as parsed script commands is
		// used.
		for (int i = 0; i < parameters.length; i++) {
			params[i] = new Parameter( parameters[i], false );
		}

		return createCommand(device, preCommand, commandText, params, options);
	}

}
