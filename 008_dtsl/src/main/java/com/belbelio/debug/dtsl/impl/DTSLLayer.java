package com.belbelio.debug.dtsl.impl;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * Provides a layer instance for the DTSL code.
 */
public final class DTSLLayer extends AbstractLayer
{
    /**
     * The singleton instance of the layer.
     */
    private static ILayer instance = new DTSLLayer();

    /**
     * Construct the layer.
     */
    private DTSLLayer()
    {
        super("DTS", DTSLLayer.class.getPackage());
    }

    /**
     * Retrieve the singleton layer instance.
     *
     * @return The layer instance.
     */
    public static ILayer getInstance()
    {
        // Every caller gets the one instance, which is created when the class loads.
        return instance;
    }
}
