package com.belbelio.debug.config;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * This singleton class is the layer for connection configuration.
 */
public final class ConfigurationLayer extends AbstractLayer
{
    /** The unique instance of this class. */
    private static ILayer instance;

    /**
     * The constructor is hidden.
     */
    private ConfigurationLayer()
    {
        // Supply the acronym and the package.
        super("CFG", ConfigurationLayer.class.getPackage()); //$NON-NLS-1$
    }

    /**
     * Get an instance of the ILayer interface for connection configuration.
     *
     * @return an instance of the ILayer interface.
     */
    public static ILayer getInstance()
    {
        // Created on the first call and reused afterwards. Messages in this package calls this
        // from its static initialiser, so the layer exists before any bundle loads.
        if (instance == null)
        {
            // Instantiate the singleton on request.
            instance = new ConfigurationLayer();
        }

        return instance;
    }
}
