package com.belbelio.debug.core.engine.settings;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.settings.SettingsGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the root class for obtaining settings.
 */
public class SettingsRegistry implements ISettingsRegistry
{
  /* map of settings (whether at root level or in a group) */
  private final Map<SettingKey<?>,ISetting> settingsMap;

  /* root group */
  private final ISettingsGroup rootGroup;

  /**
   * Construct.
   */
  public SettingsRegistry()
  {
    // Settings at the root and in groups all live in this one map, keyed by SettingKey equality.
    settingsMap = new HashMap<SettingKey<?>,ISetting>();
    // The root group is created with a reference to this registry.
    rootGroup = new SettingsGroup(this, "root");
  }

  @Override
  public ISettingsGroup getRootGroup() throws SettingsException
  {
    return rootGroup;
  }

  /**
   * Register setting
   *
   * @param setting setting to register
   */
  public void registerSetting(ISetting setting) throws SettingsException
  {
    // Duplicate keys are rejected, so the first setting registered under a key is never replaced.
    if (settingsMap.containsKey(setting.getKey()))
    {
      throw new SettingsException(Messages.ATTEMPT_TO_REGISTER_DUPLICATE_SETTING.format(setting.getKey().getName()));
    }

    settingsMap.put(setting.getKey(), setting);
  }

  /**
   * Find setting
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends ISetting> T findSetting(SettingKey<T> key) throws SettingsException
  {
    // A missing key throws rather than returning null. Use containsSetting to test first.
    if (!settingsMap.containsKey(key))
    {
      throw new SettingsException(Messages.CANNOT_FIND_SETTING.format(key.getName()));
    }

    // The cast relies on each setting being registered under a key whose type parameter matches
    // its class. Registration does not check this, so a mismatch shows up as ClassCastException in
    // the caller.
    return (T) settingsMap.get(key);
  }

  @Override
  public boolean containsSetting(SettingKey<? extends ISetting> key)
  {
    return settingsMap.containsKey(key);
  }

  /**
   * ToString
   *
   * @return string from {@link Map#toString()} of the settings map
   */
  @Override
  public String toString()
  {
    return settingsMap.toString();
  }
}
