package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Platform;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Directories used as the base for semihosting files. When unset, the parent directories of the
 * loaded images are used.
 */
public class SemihostingFileBaseSetting extends AbstractSetting
{
	/**
	 * Setting key for this setting
	 */
	public static final SettingKey<SemihostingFileBaseSetting> KEY = new SettingKey<SemihostingFileBaseSetting>(
			"DS_semihosting.file-base");

	/** Human readable name of this setting */
	public static final String NAME = "file-base";

	private final ISemihostingState state;
	private List<File> value;

	public SemihostingFileBaseSetting(ISemihostingState state)
	{
		super(KEY, NAME);
		this.state = state;
	}

	public List<File> getValue()
	{
		// An explicit value takes precedence. Otherwise the list is rebuilt from the loaded images
		// on every call and never cached.
		if (value != null)
		{
			return value;
		}

		try
		{
			List<IImageInformation> images = state.getConnection().getImageControl().getImages();

			//List of directories used by images
			LinkedHashSet<File> paths = new LinkedHashSet<File>();

			//Parent directory of each image
			for (IImageInformation image : images)
			{
				// The set drops repeated directories and keeps first-seen order. For example,
				// images in /a, /b and /a give [/a, /b].
				paths.add(new File(image.getFilePath()).getParentFile());
			}

			//Directories in image order
			List<File> files = new ArrayList<File>(paths.size());
			files.addAll(paths);

			return files;
		}
		catch (DebugException e)
		{
			// If the images cannot be read, no directories are reported.
			return Collections.emptyList();
		}
	}

	public List<IFormattedMessage> setValue(IExecutionContext execContext, List<File> dirs) throws SettingsException
	{
		// Every directory is checked before any is stored, so one bad entry rejects the whole list
		// and keeps the old value.
		for (File dir : dirs)
		{
			if (!dir.exists())
			{
				throw new SettingsException(Messages.SEMIHOSTING_FILE_BASE_DOES_NOT_EXIST.format(dir.getPath()));
			}
			if (!dir.isDirectory())
			{
				throw new SettingsException(Messages.SEMIHOSTING_FILE_BASE_MUST_BE_ADIRECTORY.format(dir.getPath()));
			}
		}
		this.value = dirs;
		return Collections.emptyList();
	}

	@Override
	public String getStringValue(IExecutionContext execContext) throws SettingsException
	{
		StringBuilder builder = new StringBuilder();

		String sep = ""; //no separator for the first path
		for (File file : getValue())
		{
			builder.append(sep);
			builder.append(file.getAbsolutePath());
			sep = Platform.PS; //separate next path with the path separator
		}
		return builder.toString();
	}

	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
	{
		String strValue = getStringValue(execContext);
		// When unset, the directories derived from images are still shown, under the not-set
		// message.
		return value == null ? Messages.SEMIHOSTING_FILEBASE_NOT_SET.format(strValue)
				: Messages.CURRENT_SEMIHOSTING_FILE_BASE.format(strValue);
	}

	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input) throws SettingsException
	{
		// Paths are split on the platform path separator. Empty input yields one empty path, which
		// does not exist and is rejected; unset clears the value instead.
		String[] paths = input.split(Platform.PS);
		List<File> files = new ArrayList<File>(paths.length);
		for (String path : paths)
		{
			files.add(new File(path));
		}
		return setValue(execContext, files);
	}

	public List<IFormattedMessage> unset(IExecutionContext execContext) throws SettingsException
	{
		this.value = null;
		return Collections.emptyList();
	}
}
