package com.belbelio.debug.logging;

/**
 * The ability to print and report on the status of the application for logging and presentation to the user
 */
public interface IConsole
{
    /**
     * Prints a message
     * 
     * @param message
     *            the message to print
     */
    void print(IConsoleMessage message);
    
    /**
     * Closes the console's output.
     */
    void close();
}
