/*
 * Describes one source position: the debug file name, host file, line and column.
 */
package com.belbelio.debug.trace.interfaces;

import java.io.File;

public interface ITraceSourceLocation
{
    public String getDebugFile();

    public File getHostFile();

    public int getLineNumber();

    public int getColumnNumber();
}
