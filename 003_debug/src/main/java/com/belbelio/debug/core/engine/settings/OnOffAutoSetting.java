/*
 * Defines a three-valued setting: EnumSetting parses user text against each constant's alias list,
 * and concrete subclasses still supply getValue and setValue.
 */
package com.belbelio.debug.core.engine.settings;

import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;

import java.util.Arrays;
import java.util.List;

/** Setting which can be on, off or auto. */
public abstract class OnOffAutoSetting extends EnumSetting<OnOffAutoSetting.OnOffAuto>
{
  public enum OnOffAuto implements SettingValue
  {
    /**
     * The first alias is the canonical text returned by getStringValue; matching ignores case, so
     * "YES" selects ON.
     */
    ON("on", "true", "yes", "1"), OFF("off", "false", "no", "0"), AUTO("auto");

    private final List<String> strings;

    OnOffAuto(String... strings)
    {
      this.strings = Arrays.asList(strings);
    }

    @Override
    public List<String> strings()
    {
      return strings;
    }
  }

  public OnOffAutoSetting(SettingKey<? extends ISetting> key, String name)
  {
    super(OnOffAuto.class, key, name);
  }
}
