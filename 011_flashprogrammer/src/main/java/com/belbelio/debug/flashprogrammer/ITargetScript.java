package com.belbelio.debug.flashprogrammer;

import java.io.File;

/**
 * Provides details of the user target scripts that should be run either before or after programming all regions.
 */
public interface ITargetScript {

    /**
     * @return the target script to run
     */
    File getScriptFile();
    
    
    /**
     * @return name of the target scripting method in the target script to run 
     */
    String getMethod();
}
