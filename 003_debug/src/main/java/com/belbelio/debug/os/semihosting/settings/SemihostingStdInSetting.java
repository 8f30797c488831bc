package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * 	Concrete implementation of the {@code ISetting} interface
 * 	used for setting the source for getting stdin values.
 */
public class SemihostingStdInSetting extends AbstractSetting {

    /**
     * KEY is typed to this class, so a lookup with it returns SemihostingStdInSetting directly.
     */
    public static final SettingKey<SemihostingStdInSetting> KEY = new SettingKey<SemihostingStdInSetting>("DS_semihosting.stdin");
	public static final String NAME = "stdin";
	private static final String DEFAULT_REPRESENTATION = "<internal-stream>"; //$NON-NLS-1$

	/** The semihosting state */
	private final ISemihostingState state;
	
	/** The actual source of the stdin values */
	private InputStream value;
	/**
	 * Text returned by getStringValue. It is null when the stream was passed in directly, and then
	 * the placeholder is shown instead.
	 */
	private String representation;
	
	public SemihostingStdInSetting(ISemihostingState state) {
        super(KEY, NAME);
		this.state = state;
		this.value = null;
		this.representation = null;
	}
	
	public SemihostingStdInSetting(ISemihostingState state, InputStream value) {
		this(state);
		this.value = value;
		this.representation = null;
	}
	
	/**
	 * Returns the current stdin stream.
	 * @return the current stdin stream
	 */
	public InputStream getValue() {
		return this.value;
	}
	
	/**
	 * Sets the stdin stream.
	 * @param value the stdin stream
	 * @throws SettingsException if the value cannot be set
     * @return an empty list of warnings
	 */
	public List<IFormattedMessage> setValue(InputStream value) throws SettingsException {
		// The stream can only be replaced while semihosting is disabled. The check runs before any
		// assignment, so a rejected call leaves both fields unchanged.
		if(state.isEnabled()) {
			throw new SettingsException(Messages.SEMIHOSTING_SETTING_CANNOT_BE_SET_WHILE_ENABLED.format(getName()));
		}
		
		if(this.value != null && this.representation != null && this.value != value) {
			closeQuietly(this.value);
		}
		this.value = value;
		this.representation = null;
        return Collections.emptyList();
	}
	
	@Override
	public String getStringValue(IExecutionContext execContext) throws SettingsException {
		return (this.representation == null ? DEFAULT_REPRESENTATION : this.representation);
	}
	
	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String stringValue) throws SettingsException {
		// A missing file fails here with SettingsException, before setValue checks whether
		// semihosting is enabled.
		InputStream iStream = createFileInputStream(stringValue);
        List<IFormattedMessage> warnings;
        try {
            warnings = setValue(iStream);
        } catch(SettingsException exc) {
            closeQuietly(iStream);
            throw exc;
        }
		// This must follow setValue, because setValue clears the representation. Swapping the
		// order would lose the file path.
		this.representation = stringValue;
        return warnings;
	}
	
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		return Messages.CURRENT_SEMIHOSTING_STD_IN.format(getStringValue(execContext));
	}
	
	/**
	 * Creates a FileInputStream pointed by the given file path.
	 * @param filePath the file path
	 * @return the created FileInputStream
	 * @throws SettingsException if the filePath points to an nonexistent file.
	 */
	private InputStream createFileInputStream(String filePath) throws SettingsException {
		try {
			return new FileInputStream(new File(filePath));
		} catch(FileNotFoundException exc) {
			throw new SettingsException(Messages.SEMIHOSTING_STD_IN_CANNOT_BE_SET.format(filePath), exc);
		}
	}

	private static void closeQuietly(InputStream stream) {
		try {
			stream.close();
		} catch(IOException exc) {
			// nothing further can be done with a stream that fails to close
		}
	}

}
