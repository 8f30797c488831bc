/*
 * Exposes the caseInsenstive flag of a shared SourceLocate object as a boolean setting under a
 * fixed key. Reads and writes go straight to that object, with no copy kept here, so a change made
 * through setValue is seen by anything else holding the same SourceLocate.
 */
package com.belbelio.debug.core.engine.sources;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.settings.AbstractBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/** Setting to determine if case insensitive matching for source filenames should be used. */
public class CaseInsensitiveSourceMatching extends AbstractBooleanSetting
{
  /**
   * Every instance uses this one key, so registering two instances in one SettingsRegistry fails
   * as a duplicate.
   */
  public static final SettingKey<CaseInsensitiveSourceMatching> KEY = new SettingKey<CaseInsensitiveSourceMatching>("CASE_INSENSITIVE_SOURCE_MATCHING");

  private final SourceLocate locate;

  public CaseInsensitiveSourceMatching(SourceLocate locate)
  {
    super(KEY, "case-insensitive-source-matching");

    this.locate = locate;
  }

  @Override
  public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
  {
    return locate.caseInsenstive ? Messages.CASE_INSENSITIVE_MATCHING_ENABLED_PRETTY.format() : Messages.CASE_INSENSITIVE_MATCHING_DISABLED_PRETTY.format();
  }

  @Override
  public boolean getValue(IExecutionContext execContext) throws SettingsException
  {
    return locate.caseInsenstive;
  }

  @Override
  public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean newValue) throws SettingsException
  {
    locate.caseInsenstive = newValue;
    // Any boolean is accepted, so there are never warnings to return.
    return Collections.emptyList();
  }
}
