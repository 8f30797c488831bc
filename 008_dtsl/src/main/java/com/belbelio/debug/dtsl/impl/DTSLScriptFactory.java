/*
 * Writes each given string as its own line to a new temporary file, marked for deletion when the
 * JVM exits, and returns that file.
 */
package com.belbelio.debug.dtsl.impl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class DTSLScriptFactory
{

    public File createScript( String[] ImportList ) throws IOException {
        final File dtsl_file = File.createTempFile("preload", "py");
        dtsl_file.deleteOnExit();

        final PrintWriter dtsl_writer = new PrintWriter(dtsl_file);
        for( final String line : ImportList )
            dtsl_writer.println(line);
        // Closing flushes the buffered lines; without it the file could be empty or cut short.
        dtsl_writer.close();

        return dtsl_file;
    }
}
