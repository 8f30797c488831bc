package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * Read-only setting reporting the current architecture.
 */
public class ArchitectureSetting extends AbstractSetting {

	public static final SettingKey<ArchitectureSetting> KEY = new SettingKey<ArchitectureSetting>("DS_CurrentArch"); //$NON-NLS-1$
	public static final String NAME = "architecture"; //$NON-NLS-1$

	/**
	 * Set only by the constructor; nothing in this class changes it afterwards.
	 */
	private IArchitecture currentArch;

	/**
	 * @param arch the current architecture, may be null
	 */
	public ArchitectureSetting(IArchitecture arch) {
		super(KEY, NAME, new String[] {});
		// A null architecture leaves the field null, which getStringValue reports as an empty
		// string.
		if (arch != null) {
			currentArch = arch;
		}
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		// With no architecture known, the message is formatted with an empty string.
		return Messages.AUTO_ARCH.format(getStringValue(execContext));
	}

	/**
	 * Returns the architecture as a string if there is a currentArch, and returns an empty string otherwise.
	 *
	 * @return the architecture as a string
	 */
	public String getStringValue(IExecutionContext execContext) throws SettingsException {
		if (currentArch == null) {
			return ""; //$NON-NLS-1$
		}
		return currentArch.getName();
	}

	/**
	 * Always fails, as this setting cannot be changed.
	 */
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input)
			throws SettingsException {
		// Input is never examined; every call fails and reports the setting NAME.
		throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(NAME));
	}

	/**
	 * Returns false as should never be settable
	 */
	@Override
	public boolean isSettable() {
		return false;
	}
}
