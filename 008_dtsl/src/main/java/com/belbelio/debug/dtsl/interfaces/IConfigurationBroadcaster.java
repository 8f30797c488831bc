package com.belbelio.debug.dtsl.interfaces;

/**
 * Interface that registers observers for the entity transitions
 *
 */
public interface IConfigurationBroadcaster {
    void registerListener(IConfigurationListener listener);
    /**
     * Removal is by listener instance, so keep the reference that was passed to registerListener.
     */
    void unregisterListener(IConfigurationListener listener);
}
