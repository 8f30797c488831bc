/*
 * Loads the symbols of shared libraries whose names match an optional pattern. validate takes at
 * most one parameter into filterText; execute compiles it in the current wildcard style, walks
 * every library the dynamic library control lists, skips those already loaded, and loads the rest
 * from a host path. A library with no path found gives a warning and the loop goes on to the next.
 */
package com.belbelio.debug.interpreter.ds.commands.sharedlib;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibrary;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ILibraryFileLocate;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implements "sharedlibrary [PATTERN]": loads the symbols of every shared library whose name
 * matches the pattern, in the current wildcard style, or of all of them when none is given.
 * Libraries whose symbols are already loaded are left as they are.
 */
public class SharedLibraryCommand extends AbstractDSCommand {

	/**
	 * Null when no parameter was given, which makes execute treat every library as matching.
	 */
	private String filterText;

	public SharedLibraryCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException {
		ICommandResult result = getCommandResult();
		Pattern filter = null;
		if (filterText != null) {
			try {
				// The pattern is compiled at execute time, so it uses the wildcard style in force
				// when the command runs.
				filter = state.getWildcardStyle().compile(filterText);
			} catch (PatternSyntaxException e) {
				throw new DSException(Messages.INVALID_REGEXP.format(filterText));
			} catch (SettingsException e) {
				throw new DSException(Messages.COULD_NOT_RETRIEVE_SETTING.format(e.getFormattedMessage()));
			}
		}

		IDynamicLibraryControl control = connection.getDynamicLibraryControl();
		boolean matched = false;
		for (IDynamicLibrary lib : control.listObjects()) {
			// matches() needs the whole name to fit the pattern, not just part of it.
			if (filter != null && !filter.matcher(lib.getName()).matches()) {
				continue;
			}
			// Set before the loaded check, so a pattern that only names libraries already loaded
			// does not report that none was found.
			matched = true;
			if (lib.isLoaded()) {
				continue;
			}
			// A library not yet resolved to a host file is looked up by its target name.
			IPathString path = lib.getLocalPathName();
			ILibraryFileLocate locate = control.getLibraryLocate();
			// The locate service is asked only when the library has no path and the control offers
			// one; either may be missing.
			if (path == null && locate != null) {
				IFileName found = locate.findFile(lib.getName());
				path = found == null ? null : found.getLocalPathName();
			}
			// A library with no host file is warned about instead of failing, so the other
			// libraries still load.
			if (path == null) {
				result.addWarning(Messages.UNABLE_TO_LOAD_LIBRARY.format(lib.getName()));
			} else {
				control.loadSymbolsForObject(execContext, lib, path);
			}
		}

		if (!matched) {
			// The message names the pattern only when one was given.
			result.addInfo(filter == null ? Messages.NO_SHARED_LIBRARY_FOUND.format() : Messages.NO_SHARED_LIBRARY_FOUND_EXPR.format(filterText));
		}
		return result;
	}

	@Override
	protected void validate(IConnection context) throws DSException {
		checkNoFlags();
		// More than one parameter is rejected; exactly one becomes the filter and none leaves it
		// null.
		if (getParameters().size() > 1) {
			throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
		}
		if (getParameters().size() == 1) {
			filterText = getParameters().get(0).getValue();
		}
	}
}
