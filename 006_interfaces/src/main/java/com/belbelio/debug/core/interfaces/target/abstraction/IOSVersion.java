package com.belbelio.debug.core.interfaces.target.abstraction;

/**
 * Interface representing the version of the OS of a target core.
 */
public interface IOSVersion {

    /**
     * Get a human readable version of the target's OS
     *
     * @return human readable OS version
     */
    String getDisplayVersion();

}
