package com.belbelio.debug.core.interfaces.target.operatingsystem;

/**
 * Interface which accepts strings received
 */
public interface IOSLogCaptureListener {

    /**
     * Used by a {@link IOSLogControl} implementor to notify listeners that a
     * string has been captured
     * @param output    A non-<code>null</code> string received
     */
    public void recivedOutput(String output);
}
