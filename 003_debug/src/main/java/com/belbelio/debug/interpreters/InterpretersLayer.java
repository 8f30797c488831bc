package com.belbelio.debug.interpreters;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 *
 * Interpreters layer.
 *
 */
public class InterpretersLayer extends AbstractLayer
{
    private static ILayer instance = null;

    /**
     * Hidden constructor.
     */
    private InterpretersLayer()
    {
        super("INT", InterpretersLayer.class.getPackage());
    }

    /**
     * Get the layer's singleton instance.
     *
     * @return The layer's singleton instance.
     */
    public static ILayer getInstance()
    {
        // Created on first request; later calls return the same instance.
        if (instance == null){
            instance = new InterpretersLayer();
        }

        return instance;
    }
}
