package com.belbelio.debug.interpreter.ds.commands.unset;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.CommandNotFoundException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;

import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This class is the implementation of the <code>unset</code> command.
 * </p>
 * 
 */
public class UnsetCommand extends AbstractParentCommand
{

	/**
	 * Filled in by findSetting during validate, and only when the parameters name an existing
	 * setting. It stays null when validate matched a sub-command instead.
	 */
	private ISetting setting;

	/**
	 * Constructs the command from the parsed command.
	 * 
	 * @param pe
	 * @param handle 
	 */
	public UnsetCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected ICommandResult executeThisCommand(IConnection context, IExecutionContext execContext, DSInternalState state)
			throws PropertyException, DebugException {
		ICommandResult result = getCommandResult();

		// Null means validate did not resolve a setting, so the error is added to the shared
		// result before the parent implementation runs.
		if (setting == null)
		{
			result.addError(new DSException(Messages.ARGUMENT_REQUIRED.format()));
			return super.executeThisCommand(context, execContext, state);
		}

		// Warnings from unsetting are passed on to the result as warnings, not errors.
		List<IFormattedMessage> warnings = setting.unset(execContext);

		for (IFormattedMessage warning : warnings) {
			result.addWarning(warning);
		}

		return result;
	}

	/**
	 * Validates this parent command and it's sub-commands (if any).
	 * @throws DSException
	 */
	@Override
	public void validate(IConnection context, DSInternalState state) throws DSException
	{
		try
		{
			super.validate(context, state);

		}
		catch (CommandNotFoundException exc)
		{
			// If the required parts of a parent command did not exist, check the setting registry to see if this is an existing setting to be unset.
			if (!findSetting(context))
			{
				// Setting does not exist, rethrow the exception
				throw exc;
			}
			// Setting found, this is an unset to an existing property.
			return;
		}
		// The command found means this is executing a sub-command.
		return;
	}

	/**
	 * Each parameter names a group or a setting. The parameters are walked through the groups
	 * until a setting with the given name is found.
	 * 
	 * @param context
	 */
	private boolean findSetting(IConnection context)
	{
		try
		{
			ISettingsRegistry registry = context.getSettingsRegistry();
			List<Parameter> params = getRawParameters();
			ISettingsGroup group = registry.getRootGroup();

			// Each name is tried as a setting in the current group first, then as a subgroup. For
			// "unset a b c", a and b must be groups and c a setting. The walk stops at the first
			// setting, so any names after it are ignored. A name that is neither a setting nor a
			// group ends the walk with no setting.
			for (Parameter param : params)
			{
				String name = param.getValue();

				// Check if it's a setting
				setting = getSettingByName(group, name);

				if (setting != null)
					break;

				// Check if it's a group, dig further
				group = getGroupByName(group, name);

				if (group == null)
					break;
			}

			// If you've found the setting
			if (setting != null)
				return true;
			else
				return false;
		}
		catch (SettingsException e)
		{
			// A registry failure counts as "not found", so validate rethrows the command lookup
			// error.
			return false;
		}
	}

	private ISetting getSettingByName(ISettingsGroup group, String name)
	{
		for (ISetting setting : group.listSettings())
		{
			// Exact, case-sensitive match. The first match wins.
			if (setting.getName().equals(name))
				return setting;
		}

		return null;
	}

	private ISettingsGroup getGroupByName(ISettingsGroup group, String name)
	{
		for (ISettingsGroup grp : group.listSettingGroups())
		{
			if (grp.getName().equals(name))
			{
				return grp;
			}
		}

		return null;
	}
}
