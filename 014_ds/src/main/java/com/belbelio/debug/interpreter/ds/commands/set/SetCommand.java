package com.belbelio.debug.interpreter.ds.commands.set;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractSettingCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.help.HelpManager;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.parser.Token;
import com.belbelio.debug.interpreter.ds.settings.EndianSetting;
import com.belbelio.debug.interpreter.ds.settings.SolibSearchPathSetting;
import com.belbelio.debug.interpreter.ds.settings.SubstitutePathSetting;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This command can be used to change the value of various settings.
 */
public class SetCommand extends AbstractSettingCommand
{
	/**
	 * @param pe the parsed command.
	 * @param handle Command handle.
	 */
	public SetCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * These settings need to print output even when interpreting a script
	 */
	private final static Set<SettingKey<?>> noisySettings = new HashSet<SettingKey<?>>();

	/**
	 * Only these settings report their new value after being set.
	 */
	static
	{
		noisySettings.add(EndianSetting.KEY);
		noisySettings.add(SolibSearchPathSetting.KEY);
	}

	/**
	 * If the set command is some kind of special with extra parameters that need to be validated,
	 * then it is registered in this map.
	 */
	private static Map<SettingKey<?>, SettingValidator> validator = new HashMap<SettingKey<?>, SettingValidator>();

	static
	{
		// The substitute path setting needs exactly two non-empty paths.
		validator.put(SubstitutePathSetting.KEY, new SettingValidator()
		{
			public void validate(IConnection context, DSInternalState state, List<String> params) throws DSException
			{
				// Zero or one parameter fails as too few; three or more fail as unsupported.
				if (params.size() <= 1)
				{
					throw new DSException(Messages.TOO_FEW_PARAMETERS);
				}
				else if (params.size() == 2)
				{
					String patha = params.get(0);
					String pathb = params.get(1);

					if (patha.length() <= 0 || pathb.length() <= 0)
						throw new DSException(Messages.ARGUMENT_TOO_SHORT);
				}
				else if (params.size() > 2)
				{
					throw new InvalidParametersException(Messages.MULTIPLE_UNSUPPORTED_FLAGS_OR_PARAMS);
				}
			}
		});
	}

	/**
	 * A setting validator validates an instances of a set command which requires
	 * certain extra parameters
	 */
	private interface SettingValidator
	{
		public void validate(IConnection context, DSInternalState state, List<String> params) throws DSException;
	}

	/**
	 * After validate with parameters, at most one of setting and varcommand is set. With no
	 * parameters neither is set, and execute prints help.
	 */
	private ISetting setting;
	private List<String> settingParams;
	private SetVariableCommand varcommand;

	/**
	 * Validates the command.
	 *
	 * @param connection the connection to validate against.
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractCommand#validate(IConnection, DSInternalState)
	 */
	@Override
	public void validate(IConnection connection, DSInternalState state) throws DSException
	{
		ISettingsRegistry registry = connection.getSettingsRegistry();
		ISettingsGroup group;
		
		boolean foundGroup = false;
		// This is a start position in the raw parameters
		int startParam = 0;

		// Note that the command handle will make a list of parameters. We actually need the raw ones.
		Iterator<Parameter> paramIterator = getRawParameters().iterator();
		List<Parameter> params = getRawParameters();
		
		if (params.size() == 0)
		{
			return;
		}
		
		// Get the top level of the settings
		try
		{
			group = registry.getRootGroup();

			// Each word narrows the search. A single matching setting ends it, and a single
			// matching group becomes the scope for the next word.
			while (paramIterator.hasNext())
			{
				String next = paramIterator.next().getValue();
				
				/* 
				 * if the next word is 'variable' or a prefix of it
				 * then its a variable command. Since the user is often
				 * used to using 'set var', the setting command
				 * should detect this and pass the rest of the parameters
				 * on to the variable command as if the 'var' wasn't there
				 */
				if(!foundGroup && next.startsWith("var") && "variable".startsWith(next))
				{
					startParam++;
					// Drops the keyword so the variable command sees only the expression.
					params = params.subList(startParam, params.size());
					break;
				}
				
				// See if we can find a match for the first parameter in any setting name
				List<ISetting> matchingPrefixSettings = getPrefixedSettings(group, next);

				// Matching setting names for single parameters only.
				if (matchingPrefixSettings.size() > 1)
				{
					// We'll generate an ambiguous parameter error
					List<ISettingsGroup> groups = Collections.emptyList();
					ambiguousSetting(next, groups, matchingPrefixSettings);
				}
				// Else there is one setting which has a matching prefix
				else if (matchingPrefixSettings.size() == 1)
				{
					setting = matchingPrefixSettings.get(0);
					// Everything after the setting name is its value, consumed from the same
					// iterator.
					settingParams = getRemainingParams(paramIterator);
					
					if(validator.containsKey(setting.getKey()))
					{
						validator.get(setting.getKey()).validate(connection, state, settingParams);
					}
					// Otherwise we can presume the settings were OK
					return;
				}

				// No single setting with a matching prefix, so now try settings
				// groups
				List<ISettingsGroup> matchingPrefixSettingGroups = getPrefixedSettingsGroups(group, next);

				if (matchingPrefixSettingGroups.size() > 1)
				{
					ambiguousGroup(next, matchingPrefixSettingGroups);
				}
				else if (matchingPrefixSettingGroups.size() == 1)
				{
					group = matchingPrefixSettingGroups.get(0);
					foundGroup = true;
				}
				else
				{
					// If no setting had a matching prefix, we assume a variable was
					// specified instead
					break;
				}
			}
		}
		catch (SettingsException e)
		{
			throw new DSException(Messages.COULD_NOT_PARSE.format(getParamsAsString()), e);
		}

		// Once inside a group, an unknown word is an error rather than a variable assignment.
		if (foundGroup)
		{
			throw new DSException(Messages.NO_SUCH_SETTING.format(getParamsAsString()));
		}

		// setting not found
		// assume its some kind of set var command
		// and pass it onto the var command sub handler
		ParsedCommand pe = new ParsedCommand();
		// Without the var keyword, params is still the full raw list, so the whole text is treated
		// as the assignment.
		pe.setParameters(params);
		// An empty command token leaves only the parameters to form the expression.
		pe.setCommand(new Token("",""));
							
		this.varcommand = new SetVariableCommand(pe, handle);
		// Validated now so that expression errors surface during validate rather than execute.
		this.varcommand.validate(connection, state);
	}

	/**
	 * Executes the command.
	 *
	 * @param connection the connection to execute the command.
	 * @param execContext The current execution context
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractCommand#execute(IConnection, IExecutionContext, com.belbelio.debug.interpreter.ds.DSInternalState)
	 */
	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException
	{
		// A matched setting is checked first; varcommand is only reached when no setting matched.
		if (setting != null)
		{
			return setSetting(execContext);
		}
		else if(varcommand != null)
		{
			return this.varcommand.execute(connection, execContext, state);
		}
		else
		{
			// If no setting was given, then we print out the help documentation for "set"
			return printHelp();
		}
	}

	private ICommandResult setSetting(IExecutionContext execContext) throws SettingsException
	{
		// Parsing can succeed with warnings; they are added to the result, not thrown.
		List<IFormattedMessage> warnings = setting.setParseFromString(execContext, settingParams); 
		// Show any warnings we got from parsing the setting
		for (IFormattedMessage warning : warnings) 
		{
			getCommandResult().addWarning(warning);
		}

		// For certain noisy settings, we want to inform that it was changed, even if a script is running.
		if (noisySettings.contains(setting.getKey()))
		{
			getCommandResult().addInfo(setting.getPrettyValue(execContext));
		}
		return getCommandResult();
	}

	private List<String> getRemainingParams(Iterator<Parameter> paramIterator)
	{
		List<String> result = new ArrayList<String>();
		while(paramIterator.hasNext())
		{
			result.add(paramIterator.next().getValue());
		}
		return result;
	}

	/**
	 * Adds the help description of this command to the result.
	 */
	private ICommandResult printHelp() throws DSException
	{
		ICommandResult result = getCommandResult();

		String cmd = getCommandText();
		String text = HelpManager.getInstance().getDescription(cmd);

		if (text != null)
		{
			result.addInfo(new UnlocalisedMessage(text));
		}
		return result;
	}
}
