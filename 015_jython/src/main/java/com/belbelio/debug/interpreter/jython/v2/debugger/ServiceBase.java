/*
 * Shared base for debugger services that hold one Debugger and hand back its connection and
 * interpreter registry. It also resolves file names given by the user against the debugger's
 * current working directory and can check that the resolved file exists and is readable.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreters.Filenames;
import com.belbelio.debug.interpreters.InterpreterRegistry;

import java.io.File;

class ServiceBase implements IConnectionProvider {
	protected final Debugger debugger;

	ServiceBase(Debugger debugger) {
		this.debugger = debugger;
	}

	@Override
	public IConnection getConnection() throws DebugException {
		return debugger.getConnection();
	}

	protected InterpreterRegistry getInterpreterRegistry() {
		return debugger.getInterpreterRegistry();
	}

	protected Debugger getDebugger() {
		return debugger;
	}

	/**
	 * Relative names are resolved against the debugger's current working directory.
	 */
	protected File parseFile(String fileName) {
		String cwd = debugger.getCurrentWorkingDirectory();
		return Filenames.resolveFilename(cwd, fileName, false);
	}

	protected File parseFileAndExistsAndCanRead(String fileName) throws JythonInterpreterException {
		File file = parseFile(fileName);
		// Existence is checked before readability so a missing file reports not-exist rather than
		// not-readable; both messages carry the absolute path.
		if (!file.exists()) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.FILE_NOT_EXIST.format(file
					.getAbsolutePath()));
		}
		if (!file.canRead()) {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.FILE_NOT_READABLE.format(file
					.getAbsolutePath()));
		}
		return file;
	}
}
