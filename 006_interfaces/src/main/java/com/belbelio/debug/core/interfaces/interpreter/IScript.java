package com.belbelio.debug.core.interfaces.interpreter;

import java.io.File;

/**
 * The lines of a script, numbered from 1.
 */
public interface IScript
{
    /**
     * @return the file of the script, or null for a script built from lines
     */
    File getFile();

    /**
     * @return the number of lines
     */
    int getNumberOfLines();

    /**
     * @param line the line number, from 1
     * @return the text of the line
     */
    String getLine(int line);

    /**
     * @return the variables of the script
     */
    IScriptEnvironment getEnivronment();
}
