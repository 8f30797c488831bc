package com.belbelio.debug.interpreter.ds.commands.show;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractSettingCommand;
import com.belbelio.debug.interpreter.ds.commands.InvalidParametersException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.Collections;
import java.util.List;

/**
 * Shows the value of a setting. The words name groups and then a setting, each by a unique
 * prefix, as for "set". When the words stop at a group, or there are none, every visible
 * setting of that group and its subgroups is shown.
 */
public class ShowCommand extends AbstractSettingCommand
{
	/**
	 * After validate, exactly one of these is set.
	 */
	private ISetting setting;
	private ISettingsGroup group;

	public ShowCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	public void validate(IConnection connection, DSInternalState state) throws DSException
	{
		checkNoFlags();
		List<Parameter> params = getRawParameters();
		try
		{
			group = connection.getSettingsRegistry().getRootGroup();
			// Settings are matched before groups, as "set" does.
			for (int i = 0; i < params.size(); i++)
			{
				String next = params.get(i).getValue();
				List<ISetting> settings = getPrefixedSettings(group, next);
				if (settings.size() > 1)
				{
					ambiguousSetting(next, Collections.<ISettingsGroup>emptyList(), settings);
				}
				else if (settings.size() == 1)
				{
					if (i < params.size() - 1)
					{
						throw new InvalidParametersException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
					}
					setting = settings.get(0);
					group = null;
					break;
				}

				List<ISettingsGroup> groups = getPrefixedSettingsGroups(group, next);
				if (groups.size() > 1)
				{
					ambiguousGroup(next, groups);
				}
				else if (groups.isEmpty())
				{
					throw new DSException(Messages.NO_SUCH_SETTING.format(getParamsAsString()));
				}
				group = groups.get(0);
			}
		}
		catch (SettingsException e)
		{
			throw new DSException(Messages.COULD_NOT_PARSE.format(getParamsAsString()), e);
		}

		if (setting != null && !setting.isShowable())
		{
			throw new DSException(Messages.UNAVAILABLE_SETTING.format(setting.getName()));
		}
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException
	{
		ICommandResult result = getCommandResult();
		if (setting != null)
		{
			result.addInfo(setting.getPrettyValue(execContext));
		}
		else
		{
			result.addInfo(Messages.SHOW_ALL_FORMAT.format());
			showGroup(group, execContext, result);
		}
		return result;
	}

	private void showGroup(ISettingsGroup settingsGroup, IExecutionContext execContext, ICommandResult result)
	{
		for (ISetting s : settingsGroup.listSettings())
		{
			if (s.isShowable() && !s.isHidden())
			{
				// A setting that cannot be read here, for example for want of a feature of the
				// target, is reported without hiding the others.
				try
				{
					result.addInfo(s.getPrettyValue(execContext));
				}
				catch (SettingsException e)
				{
					result.addWarning(e);
				}
			}
		}
		for (ISettingsGroup child : settingsGroup.listSettingGroups())
		{
			showGroup(child, execContext, result);
		}
	}
}
