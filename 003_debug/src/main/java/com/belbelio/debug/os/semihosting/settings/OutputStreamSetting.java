/*
 * Keeps the stream a semihosting output setting writes to, along with the text it was parsed from.
 * The text stdout or stderr, in any letter case, maps to System.out or System.err. Any other text
 * is opened as a file, which the setting owns and closes when it is replaced. Streams passed in
 * directly have no text form and are never closed here, and every change is refused while
 * semihosting is enabled.
 */
package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

public abstract class OutputStreamSetting extends AbstractSetting
{
	public static final String STDOUT = "stdout";
	public static final String STDERR = "stderr";
	/**
	 * Shown by getStringValue when no text form is held, which is the case after the stream
	 * constructor or a direct call to setValue.
	 */
	private static final String DEFAULT_REPRESENTATION = "<internal-stream>";

	private final ISemihostingState state;
	private OutputStream value;
	/**
	 * Null marks a caller-supplied stream; otherwise it holds the parsed input, which decides
	 * whether the stream is an owned file.
	 */
	private String representation;

	public OutputStreamSetting(SettingKey<? extends OutputStreamSetting> key, String name, ISemihostingState state, String defaultValue)
	{
		super(key, name);
		this.state = state;
		this.representation = defaultValue;
		try
		{
			// A file path here opens the file during construction, and a failure to open it is
			// rethrown as an unchecked IllegalArgumentException.
			this.value = parseStream(defaultValue);
		}
		catch (SettingsException exc)
		{
			throw new IllegalArgumentException(MessageFormat.format("Default value is not valid {0}", defaultValue), exc);
		}
	}

	public OutputStreamSetting(SettingKey<? extends OutputStreamSetting> key, String name, ISemihostingState state,
			OutputStream defaultValue)
	{
		super(key, name);
		this.state = state;
		this.value = defaultValue;
	}

	public OutputStream getValue()
	{
		return value;
	}

	public List<IFormattedMessage> setValue(OutputStream stream) throws SettingsException
	{
		if (state.isEnabled())
		{
			throw new SettingsException(Messages.SEMIHOSTING_SETTING_CANNOT_BE_SET_WHILE_ENABLED.format(getName()));
		}
		OutputStream previous = this.value;
		// Ownership must be read before representation is cleared below, because a cleared
		// representation makes any stream look caller-supplied.
		boolean ownedPrevious = isOwnedFileStream();
		this.value = stream;
		this.representation = null;
		// Setting the same stream again does not close it, and System.out and System.err are never
		// closed because they do not count as owned.
		if (ownedPrevious && previous != null && previous != stream)
		{
			try
			{
				previous.close();
			}
			catch (IOException exc)
			{
				// The previous stream is no longer used.
			}
		}
		return Collections.emptyList();
	}

	private boolean isOwnedFileStream()
	{
		return representation != null && !STDOUT.equalsIgnoreCase(representation) && !STDERR.equalsIgnoreCase(representation);
	}

	@Override
	public String getStringValue(IExecutionContext execContext) throws SettingsException
	{
		return this.representation == null ? DEFAULT_REPRESENTATION : this.representation;
	}

	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input) throws SettingsException
	{
		if (state.isEnabled())
		{
			throw new SettingsException(Messages.SEMIHOSTING_SETTING_CANNOT_BE_SET_WHILE_ENABLED.format(getName()));
		}
		// The new stream is opened before setValue runs, so a bad path throws and leaves the old
		// stream in place. Representation is written back after setValue clears it; for example,
		// input "out.log" marks the new file as owned for the next change.
		List<IFormattedMessage> warnings = setValue(parseStream(input));
		this.representation = input;
		return warnings;
	}

	private OutputStream parseStream(String input) throws SettingsException
	{
		OutputStream stream;
		if (STDOUT.equalsIgnoreCase(input))
		{
			stream = System.out;
		}
		else if (STDERR.equalsIgnoreCase(input))
		{
			stream = System.err;
		}
		else
		{
			stream = createFileOutputStream(input);
		}
		return stream;
	}

	private OutputStream createFileOutputStream(String path) throws SettingsException
	{
		try
		{
			return new FileOutputStream(new File(path));
		}
		catch (FileNotFoundException exc)
		{
			throw new SettingsException(Messages.SEMIHOSTING_OUTPUT_CANNOT_BE_SET.format(getName(), path), exc);
		}
	}

}
