/*
 * A hidden boolean setting under the key ALLOW_DWARF_4_FORMS. It keeps its value in its own field,
 * which starts false. Both getValue forms read that field, and both setValue forms write it,
 * whatever execution context is passed. getPrettyValue chooses between the enabled and disabled
 * text according to the current value.
 */
package com.belbelio.debug.core.imagereader.nelf;

import com.belbelio.debug.core.interfaces.settings.BooleanSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

public class AllowDwarf4FormsSetting extends BooleanSetting {
  public static final SettingKey<AllowDwarf4FormsSetting> KEY = new SettingKey<AllowDwarf4FormsSetting>("ALLOW_DWARF_4_FORMS"); //$NON-NLS-1$
  public static final String NAME = "allow-dwarf-4-forms"; //$NON-NLS-1$
  private boolean value = false;

  public AllowDwarf4FormsSetting() {
    super(KEY, NAME, false /* default value */);
  }

  public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
    if (getValue(execContext)) {
      return new UnlocalisedMessage("Allow DWARF 4 forms in tables marked < 4 enabled");  //$NON-NLS-1$
    }
    return new UnlocalisedMessage("Allow DWARF 4 forms in tables marked < 4 disabled"); //$NON-NLS-1$
  }


  public boolean getValue() {
    return value;
  }


  public void setValue(boolean value) {
    this.value = value;
  }

  @Override
  public boolean getValue(IExecutionContext execContext) throws SettingsException {
    return value;
  }

  public List<IFormattedMessage> setValue(IExecutionContext execContext, boolean value) throws SettingsException {
    this.value = value;
    // A change is always accepted without producing any messages.
    return Collections.emptyList();
  }


  public boolean isHidden() {
    return true;
  }

}
