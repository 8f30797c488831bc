package com.belbelio.debug.cli;

/**
 * This class is the default {@link IExitHandler} class, calling System.exit()
 */
public class DefaultExitHandler implements IExitHandler {
    
    // Constructor

    /**
     * Constructs a new {@code DefaultExitHandler}.
     * 
     */
    public DefaultExitHandler() {
        super();
    }

    // Implementation of com.belbelio.debug.cli.IExitHandler

    /* (non-Javadoc)
     * @see com.belbelio.debug.cli.IExitHandler#exit(int)
     */
    @Override
    public void exit(int code) {
        // This terminates the JVM and does not return. Use another IExitHandler where the process
        // must stay alive.
        System.exit(code);
    }
    
}
