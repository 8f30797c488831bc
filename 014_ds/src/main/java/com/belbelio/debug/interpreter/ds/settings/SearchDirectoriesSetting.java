package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IFileFactory;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * the "directories" setting is used to control the location of the source files.
 */
public class SearchDirectoriesSetting extends PathListSetting {
	public static final SettingKey<PathListSetting> KEY = new SettingKey<PathListSetting>("DS_searchDirectories"); //$NON-NLS-1$
	public static final String NAME = "directories"; //$NON-NLS-1$
	
	/** Context to use for talking to the debugger */
	private IConnection context;
	
	/**
	 * This is a setting local to source locator objects.
	 * @param conn Connection to the debugger
	 * @param execContext Execution context to use to set the default value for this setting
	 * @param factory The file factory to use for creating fils from paths
	 * @param defaultVal The default list of paths used set by source locate
	 * @throws SettingsException from underlying core on error
	 */
	public SearchDirectoriesSetting(IConnection conn, IExecutionContext execContext, IFileFactory factory, String defaultVal) throws SettingsException {
		// No resolution or validation is done, so directories are handed to the source locator
		// exactly as entered.
		super(KEY, NAME, factory, false, false);
		// Must be assigned before setParseFromString, because that call reaches setValue, which
		// talks to the debugger through this connection.
		context = conn;
		// Applies the default at construction, replacing whatever search directories the source
		// locator already held.
		setParseFromString(execContext, defaultVal);
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		return Messages.SOURCE_DIRS_SEARCHED.format(getStringValue(execContext));
	}

	@Override
	public void setValue(IExecutionContext execContext, List<IPathStringContainer> paths) throws SettingsException {
		try {
			ISourceFileLocate locate = context.getSymbolController().getSourceLocate();
			
			// Every existing directory is removed before the new ones are added, so setting
			// replaces the list rather than appending to it. A DebugException part-way leaves the
			// changes made up to that point.
			for (IPathStringContainer path : locate.listSearchDirectories()) {
				locate.removeSearchDirectory(path);
			}
			for (IPathStringContainer path : paths) {
				locate.addSearchDirectory(path);
			}
		} catch (DebugException de) {
			throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(getName()), de);
		}
	}	
	
	@Override
	public List<IPathStringContainer> getValue(IExecutionContext execContext) throws SettingsException {
		try {
			ISourceFileLocate locate = context.getSymbolController().getSourceLocate();
			// The value is always read live from the source locator. This object keeps no copy of
			// its own.
			return locate.listSearchDirectories();
		} catch (DebugException e) {
			throw new SettingsException(Messages.COULD_NOT_RETRIEVE_SETTING.format(getName()), e);
		}
	}	
}
