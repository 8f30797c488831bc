/*
 * Keeps a working directory as a File in memory. setParseFromString resolves the input against the
 * JVM's own current directory and stores the canonical form. getStringValue canonicalizes again
 * when read. Reading before any value is set throws, so getPrettyValue throws as well.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CurrentWorkingDirectorySetting extends AbstractSetting {

	public static final SettingKey<CurrentWorkingDirectorySetting> KEY = new SettingKey<CurrentWorkingDirectorySetting>("DS_CurrentWorkingDir"); //$NON-NLS-1$
	public static final String NAME = "current-working-directory"; //$NON-NLS-1$

	/**
	 * Null until the first successful set; there is no default.
	 */
	private File currentWorkingDirectory;

	public CurrentWorkingDirectorySetting() {
		super(KEY, NAME, new String[] {});
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext)
			throws SettingsException {
		return Messages.WORKING_DIRECTORY.format(getStringValue(execContext));
	}

	public String getStringValue(IExecutionContext execContext) throws SettingsException {
		// A value that has not been set yet cannot be read.
		if (getValue() == null) {
			throw new SettingsException(Messages.COULD_NOT_RETRIEVE_SETTING.format(NAME));
		}
		try {
			// Canonicalizing removes "." and ".." and can resolve symbolic links, so the result
			// may differ from the stored path if the filesystem changed in between.
			return getValue().getCanonicalPath();
		} catch (IOException e) {
			throw new SettingsException(Messages.COULD_NOT_RETRIEVE_SETTING.format(NAME), e);
		}
	}

	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input)
			throws SettingsException {
		try {
			File f;
			f = new File(input);
			// The path need not exist or be a directory. For example, "../tmp" with the JVM in
			// /home/u is stored as /home/tmp. An empty input resolves to the JVM's current
			// directory.
			setValue(f.getCanonicalFile());
		} catch (IOException e) {
			throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(NAME), e);
		}
		return Collections.emptyList();
	}

	/**
	 * Stores what it is given without canonicalizing it; null makes the setting unreadable again.
	 */
	public void setValue(File canonicalFile) {
		this.currentWorkingDirectory = canonicalFile;
	}

	public File getValue() {
		return currentWorkingDirectory;
	}
}
