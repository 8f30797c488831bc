package com.belbelio.debug.core.interfaces;

import com.belbelio.text.AbstractLayer;

/**
 * Interface layer object.
 * 
 */
public final class InterfaceLayer extends AbstractLayer
{
    /**
     * Created on the first getInstance call; the Messages static initialiser calls it so the layer
     * exists before any message is used.
     */
    private static InterfaceLayer s_Instance = null;

    private InterfaceLayer()
    {
        super("INT", InterfaceLayer.class.getPackage()); //$NON-NLS-1$
    }

    /**
     * Returns the single layer instance, creating it on first use.
     * 
     * @return The layer instance.
     */
    public static InterfaceLayer getInstance()
    {
        if (s_Instance == null)
        {
            s_Instance = new InterfaceLayer();
        }
        return s_Instance;
    }
}
