package com.belbelio.debug.core.interfaces.settings;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * Defines a really simple "tree" structure for grouping settings.
  */
public interface ISettingsGroup
{
	/**
	 * Get the name of this settings group
	 *
	 * @return name of settings group
	 */
	@NonNull
	public String getName();

	/**
	 * List the child groups in this settings group
	 *
	 * @return list of child groups
	 */
	@NonNull
	public List<ISettingsGroup> listSettingGroups();

	/**
	 * List the child settings in this settings group
	 *
	 * @return list of child settings
	 */
	@NonNull
	public List<ISetting> listSettings();

	/**
	 * Add a child group to this settings group
	 *
	 * @param group child settings group
	 *
	 * @throws SettingsException
	 */
	@NonNull
	public void addChildGroup(ISettingsGroup group) throws SettingsException;

	/**
	 * Add a child setting to this settings group
	 *
	 * @param setting child setting
	 *
	 * @throws SettingsException
	 */
	@NonNull
	public void addChildSetting(ISetting setting) throws SettingsException;
}
