package com.belbelio.debug.cli;

/**
 * The {@code IExitHandler} interface handles exiting the interpreter.
 */
public interface IExitHandler {
    
    /**
     * This method is called to exit the current interpreter.
     * 
     * @param result the result code to exit with
     */
    public void exit(int result);

}
