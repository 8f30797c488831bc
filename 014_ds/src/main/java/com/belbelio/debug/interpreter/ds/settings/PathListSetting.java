package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.engine.files.PathStringContainer;
import com.belbelio.debug.core.interfaces.files.IFileFactory;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreters.PathList;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Platform;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is a settings class delegates for settings that store the search locations
 */
public abstract class PathListSetting extends AbstractSetting {
	/** File factory, used to resolve paths if we are told to.  */
	private IFileFactory fileFactory;
	/** True if the paths should be resolved to absolute paths */
	private final boolean resolvePaths;
	/** True if we should check the paths for validity on being set */
	private final boolean validate;

	/**
	 * @param key SettingKey identiifying this
	 * @param name Name of this setting
	 * @param factory fileFactory, used for resolving if needed, and validation if needed
	 * @param resolvePaths if true, then we will resolve the paths when set
	 * @param validate if true, then we verify we can see the directories when set
	 */
	public PathListSetting (SettingKey<? extends PathListSetting> key, String name, IFileFactory factory, boolean resolvePaths, boolean validate) {
		super(key, name);
		fileFactory = factory;
		this.resolvePaths = resolvePaths;
		this.validate = validate;
	}

	/**
	 * Retrieves a delimited list of strings from the setting
	 * @param execContext Execution context to use to retrieve the value of this setting
	 * @return String containing the setting separated by platform specific separators
	 * @throws SettingsException on failure to retrive the setting value
	 */
	public String getStringValue(IExecutionContext execContext) throws SettingsException {
		List<IPathStringContainer> searchPaths = getValue(execContext);
		final StringBuilder builder = new StringBuilder();
		// The separator starts out empty so there is no leading separator. For example, paths "a"
		// and "b" give "a", then Platform.PS, then "b".
		String separator = "";
		for (IPathStringContainer pathContainer : searchPaths) {
			// The text as it was entered is kept. It is made absolute only for display, and only
			// when resolvePaths is set.
			String path = pathContainer.toOriginalString();
			if (resolvePaths) {
				path = fileFactory.parsePath(path).getAbsolutePath();
			}
			builder.append(separator);
			builder.append(path);
			separator = Platform.PS;
		}
		return builder.toString();
	}
	
	/**
	 * Sets a delimited list of strings on the setting
	 * @param execContext Execution context to use to set the value of this setting
	 * @param input New list of values of this setting
	 * @return List containing errors on failure to read in the strings
	 * @throws SettingsException on failure to set the new list
	 */
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input) throws SettingsException {
		// PathList parses the raw input. Its result is then split on Platform.PS to get the
		// individual entries.
		final PathList pathlist = new PathList(fileFactory, input);

		List<IPathStringContainer> paths = new ArrayList<IPathStringContainer>();
		for (String pathname : pathlist.getList().split(Platform.PS)) {
			// Empty segments, such as those from a doubled or trailing separator, are dropped.
			// Empty input therefore gives an empty list, which clears the setting.
			if (!pathname.isEmpty()) {
				if (resolvePaths){
					pathname = fileFactory.parsePath(pathname).getAbsolutePath();
				}
				paths.add(new PathStringContainer(pathname));
			}
		}
		// Validation runs before setValue. An invalid entry throws here and leaves the previous
		// value untouched.
		if (validate) {
			validate(paths);
		}
		setValue(execContext, paths);
		// Success always returns an empty list. Every failure is reported by throwing
		// SettingsException instead.
		return Collections.emptyList();
	}

	/**
	 * Sets this setting from a list of IPathStringContainer type
	 * @param execContext Execution context to use to set the value of this setting
	 * @param paths list of paths to set, supplied by setParseFromString
	 * @throws SettingsException From underlying core on failure
	 */
	public abstract void setValue(IExecutionContext execContext, List<IPathStringContainer> paths)  throws SettingsException;
	/**
	 * Gets the contents of this setting stored in an IPathStringContainer type
	 * @param execContext Execution context to use to set the value of this setting
	 * @return a list with the paths stored in this PathStringContainer, supplied by setParseFromString
	 * @throws SettingsException From underlying core on failure
	 */
	public abstract List<IPathStringContainer> getValue(IExecutionContext execContext) throws SettingsException;
	
	/**
	 * Validate the contents of the path list by making sure that they are all directories
	 * NOTE: Only non-virtual files (e.g. files in the filesystem, not images) should be used with this method
	 * @param paths paths to check if they exist or not
	 * @throws SettingsException if the files are not a directory
	 */
	public void validate(List<IPathStringContainer> paths) throws SettingsException {
		// All bad entries are collected before throwing, so a single call reports every problem
		// rather than only the first.
		List <IFormattedMessage> errorList = new ArrayList<IFormattedMessage>();
		for (IPathStringContainer path : paths) {
			// Checks use java.io.File against the host filesystem, not the file factory.
			File file = new File(path.getPathString().toString());
			if (!file.exists()) {
				errorList.add(Messages.NO_FILE_OR_DIR.format(path.getPathString().toString()));
			}
			else if (!file.isDirectory()){
				errorList.add(Messages.NOT_ADIRECTORY.format(path.getPathString().toString()));
			}
		}
		if (errorList.size() > 0) {
			// The messages are already localised. They are joined with line separators into one
			// unlocalised message.
			StringBuilder b = new StringBuilder();
			String separator = "";
			for  (IFormattedMessage error :errorList) {
				b.append(separator);
				b.append(error.getLocalisedValue());
				separator = Platform.LS;
			}
			throw new SettingsException(new UnlocalisedMessage(b.toString()));
		}
	}
}
