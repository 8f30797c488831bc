package com.belbelio.debug.core.interfaces.settings;

/**
 * This class represents a registry of settings at the level of
 * a whole debug session.
 */
public interface ISettingsRegistry
{
	/**
	 * Registers a setting to contribute to the overall settings of the
	 * system. If a conflict occurs then a {@link SettingsException} will be
	 * thrown.
	 *
	 * @param setting The setting to add
	 * @throws SettingsException if the setting could not be added
	 */
	public void registerSetting(ISetting setting) throws SettingsException;

	/**
	 * Get a setting from the registry
	 *
	 * @param key used to find the setting
	 * @return the found setting, otherwise null
	 * @throws SettingsException if the setting is found but of the wrong type
	 */
	public <T extends ISetting> T findSetting(SettingKey<T> key) throws SettingsException;

	/**
	 * Determines whether the registry contains a setting having a particular
	 * key.
	 *
	 * @param key
	 *        The key to check for.
	 *
	 * @return true if the registry contains a setting having the given key.
	 */
	public boolean containsSetting(SettingKey<? extends ISetting> key);

	/**
	 * Get the root settings group
	 *
	 * @return settings group
	 */
	public ISettingsGroup getRootGroup() throws SettingsException;
}
