package com.belbelio.debug.core.imagereader;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * The message layer for this plugin.
 */
public final class ImageReaderLayer extends AbstractLayer
{

    /**
     * Static singleton instance of this class
     */
    private static ILayer instance = null;

    /**
     * Private constructor, initialising the layer identifier and package name
     */
    private ImageReaderLayer()
    {
        super("IMG", ImageReaderLayer.class.getPackage()); //$NON-NLS-1$
    }

    /**
     * @return the singleton layer instance
     */
    public static ILayer getInstance()
    {
        // Created on first request and reused for every later call.
        if (instance == null)
        {
            instance = new ImageReaderLayer();
        }
        return instance;
    }
}
