/*
 * Keeps a named group's child settings and child groups in insertion-ordered lists, refusing a
 * child whose name exactly matches an existing child of the same kind. Adding a setting also
 * registers it with the registry given at construction; adding a group does not. The list methods
 * return read-only views that reflect later additions.
 */
package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A naive implementation of a settings group
 */
public class SettingsGroup implements ISettingsGroup
{
	private String name;
	private List<ISetting> settings = new ArrayList<>();
	private List<ISettingsGroup> childGroups = new ArrayList<>();
	private ISettingsRegistry registry;


	public SettingsGroup(ISettingsRegistry registry, String name)
	{
		this.registry = registry;
		this.name = name;
	}

	@Override
	public void addChildGroup(ISettingsGroup group) throws SettingsException
	{
		if (contains(group))
		{
			final IFormattedMessage msg = Messages.ATTEMPT_TO_ADD_DUPLICATE_SETTING_GROUP_TO_GROUP.format(group.getName(), getName());
			throw new SettingsException(msg);
		}

		childGroups.add(group);
	}

	@Override
	public void addChildSetting(ISetting setting) throws SettingsException
	{
		if (contains(setting))
		{
			final IFormattedMessage msg = Messages.ATTEMPT_TO_ADD_DUPLICATE_SETTING_TO_GROUP.format(setting.getName(), getName());
			throw new SettingsException(msg);
		}

		// Registration comes first, so if the registry throws, the setting is not stored in this
		// group.
		registry.registerSetting(setting);
		settings.add(setting);
	}

	private boolean contains(ISettingsGroup newGroup)
	{
		for (ISettingsGroup g : childGroups)
		{
			if (g.getName().equals(newGroup.getName()))
			{
				return true;
			}
		}
		return false;
	}

	private boolean contains(ISetting newSetting)
	{
		for (ISetting g : settings)
		{
			// Only canonical names are compared, case-sensitively, so "Foo" and "foo" are both
			// accepted and synonyms are ignored.
			if (g.getName().equals(newSetting.getName()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public List<ISettingsGroup> listSettingGroups()
	{
		return Collections.unmodifiableList(childGroups);
	}

	@Override
	public List<ISetting> listSettings()
	{
		return Collections.unmodifiableList(settings);
	}
}
