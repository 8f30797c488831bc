package com.belbelio.debug.core.engine.settings;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * A setting that can have various possible values from an enum
 *
 * To have the setting parsed from a string, map values onto strings with {@link SettingValue}, and
 * implement {@link #getValue(IExecutionContext)} and {@link #setValue(IExecutionContext, Enum)}.
 *
 * @param <T> the settings enum type
 */
public abstract class EnumSetting<T extends Enum<T> & EnumSetting.SettingValue> extends AbstractSetting implements ISetting
{
  /**
   * Used to enumerate the candidate values, in declaration order, for both parsing and the options
   * message.
   */
  private final Class<T> enumClass;

  /**
   * The first string of each value is its canonical form, used for display and in the options
   * list. Every value needs at least one string, or get(0) throws.
   */
  public static interface SettingValue
  {
    List<String> strings();
  }

  /**
   * Construct setting
   */
  public EnumSetting(Class<T> enumClass, SettingKey<? extends ISetting> key, String name)
  {
    super(key, name);
    this.enumClass = enumClass;
  }

  @Override
  public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String text) throws SettingsException
  {
    // test for a valid value and set it
    return setValue(execContext, parse(text));
  }

  @Override
  public String getStringValue(IExecutionContext execContext) throws SettingsException
  {
    // the first string of a value is its canonical form
    return getValue(execContext).strings().get(0);
  }

  /**
   * Parse value of enum from string
   *
   * @param text string to test
   *
   * @return parsed value or if cant find appropriate throws exception
   */
  private T parse(String text) throws SettingsException
  {
    // Empty string
    if (text.length() == 0)
    {
      // An empty string is rejected before matching. A null text throws NullPointerException from
      // length().
      throw new SettingsException(com.belbelio.debug.core.interfaces.Messages.NO_PARAMETER_SPECIFIED.format(getName()));
    }

    // Loop over possible values, then loop over all strings for this values
    for (T t : enumClass.getEnumConstants())
    {
      // Matching ignores case and returns the first value, in declaration order, that has a
      // matching string. A string shared by two values therefore always resolves to the earlier
      // one.
      for (String string : t.strings())
        if (string.equalsIgnoreCase(text))
        {
          return t;
        }
    }

    // all failed so throw exception
    throw new SettingsException(Messages.EXPRESSION_NOT_VALID.format(text, createOptionsMessage()));
  }

  /**
   * Get actual value of setting
   */
  public abstract T getValue(IExecutionContext execContext) throws SettingsException;

  /**
   * Attempt to set setting value
   *
   * @return warnings if cant be set to specified value
   */
  abstract public List<IFormattedMessage> setValue(IExecutionContext execContext, T value) throws SettingsException;

  /**
   * Create an options message to display to user, listing the first string of each possible value.
   *
   * @return options string
   */
  private String createOptionsMessage()
  {
    StringBuilder builder = new StringBuilder();

    // Loop over possible values printing out the string itself - so on/off/... etc
    String sep = "";
    for (T t : enumClass.getEnumConstants())
    {
      // Each canonical string is quoted and comma-separated. For OnOffAuto this gives "on", "off",
      // "auto".
      builder.append(sep).append('"').append(t.strings().get(0)).append('"');
      sep = ", ";
    }

    return builder.toString();
  }
}
