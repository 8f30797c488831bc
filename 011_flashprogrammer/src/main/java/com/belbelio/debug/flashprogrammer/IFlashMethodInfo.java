package com.belbelio.debug.flashprogrammer;

import java.io.File;

/**
 * The description of a flash programming method 
 *
 */
public interface IFlashMethodInfo {

    /** The different types of flash programming methods */
    public enum FlashMethodType {
        /**
         * JYTHON is the only type, so getMethodClass always names a Jython class; the other case
         * in its doc matches no current value.
         */
        JYTHON
    }
    
    
    /**
     * @return the type of flash method
     */
    public FlashMethodType getType();
    
    
    /**
     * @return the file with the script in it
     */
    public File getScriptFile();

    
    /**
     * @return for Jython the name of the class that extends the Jython method, otherwise the name of a method
     *  to execute within the script file.
     */
    public String getMethodClass();
}
