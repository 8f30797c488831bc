/*
 * Binds the solib-search-path setting to the shared-library search directories held by the
 * debugger connection's dynamic library control, so reads and writes act on that live list rather
 * than on a copy kept here. Both resolvePaths and validate are true, so when the value is set from
 * a string, the base class makes each path absolute and checks that it is an existing directory
 * before setValue runs. The displayed value is built from the inherited string form of the list.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IFileFactory;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

public class SolibSearchPathSetting extends PathListSetting {
	public static final SettingKey<PathListSetting> KEY = new SettingKey<PathListSetting>("DS_SolibSearchPath"); //$NON-NLS-1$
	public static final String NAME = "solib-search-path"; //$NON-NLS-1$
	/** Context to use for talking to the debugger */
	private IConnection context;

	/**
	 * @param conn Context to use to access properties of the debug session
	 * @param fileFactory File factory, used to resolve paths if we are told to.
	 */
	public SolibSearchPathSetting(IConnection conn, IFileFactory fileFactory) {
		super(KEY, NAME, fileFactory, true, true);
		context = conn;
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		return Messages.LIBRARY_PATH.format(getStringValue(execContext));
	}

	@Override
	public void setValue(IExecutionContext execContext, List<IPathStringContainer> paths) throws SettingsException {
		try {
			// The list is replaced by first removing every directory now listed and then adding
			// the new ones in the given order. If a DebugException occurs partway through, the
			// directories already removed or added stay that way.
			for (IPathStringContainer path : context.getDynamicLibraryControl().getLibraryLocate().listSearchDirectories()) {
				context.getDynamicLibraryControl().getLibraryLocate().removeSearchDirectory(path);				
			}
			for (IPathStringContainer path : paths) {
				context.getDynamicLibraryControl().getLibraryLocate().addSearchDirectory(path);				
			}
		} catch (DebugException de) {
			// The DebugException is kept as the cause, and the message names this setting.
			throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(getName()), de);
		}
	}
	
	@Override
	public List<IPathStringContainer> getValue(IExecutionContext execContext) throws SettingsException {
		try {
			return context.getDynamicLibraryControl().getLibraryLocate().listSearchDirectories();
		} catch (DebugException e) {
			throw new SettingsException(Messages.COULD_NOT_RETRIEVE_SETTING.format(getName()), e);
		}
	}
}
