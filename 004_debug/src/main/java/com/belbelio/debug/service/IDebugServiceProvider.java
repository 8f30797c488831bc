package com.belbelio.debug.service;

/**
 * Provides a Debug Service
 */
public interface IDebugServiceProvider
{
    /**
     * Return the debug service
     *
     * @return the debug service
     */
    IDebugService getDebugService();
}
