/*
 * Base for debugger services: it holds the owning Debugger and forwards connection and
 * interpreter-registry requests to it. It also resolves user file names against the debugger's
 * current working directory, and can check that the resulting file exists and is readable.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;
import com.belbelio.debug.interpreters.Filenames;
import com.belbelio.debug.interpreters.InterpreterRegistry;

import java.io.File;

/**
 * Provides several helper services for derived services.
 */
class ServiceBase extends ConnectionProvider
{
    private final Debugger debugger;

    ServiceBase(Debugger debugger) {
        this.debugger = debugger;
    }

    /**
     * The connection is asked of the debugger on every call and not kept here, so services follow
     * whichever connection the debugger returns.
     */
    public IConnection getConnection() throws DebugException {
        return debugger.getConnection();
    }

    protected InterpreterRegistry getInterpreterRegistry()
    {
        return debugger.getInterpreterRegistry();
    }

    protected Debugger getDebugger() {
        return debugger;
    }

    protected File parseFile(String fileName) {
        String cwd = debugger.getCurrentWorkingDirectory();
        return Filenames.resolveFilename(cwd, fileName, false);
    }

    /**
     * Existence is checked before readability, so a missing file is reported as missing rather
     * than as unreadable; both errors show the absolute resolved path.
     */
    protected File parseFileAndExistsAndCanRead(String fileName) throws JythonInterpreterException 
    {
        File file = parseFile(fileName);
        if(!file.exists())
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.FILE_NOT_EXIST.format(file.getAbsolutePath()));
        
        if(!file.canRead())
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.FILE_NOT_READABLE.format(file.getAbsolutePath()));
        
        return file;
    }
}
