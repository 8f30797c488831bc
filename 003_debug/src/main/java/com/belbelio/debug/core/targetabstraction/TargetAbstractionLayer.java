package com.belbelio.debug.core.targetabstraction;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * This class provides the identifier ("TAB") for the Target Abstraction layer.
 */
public final class TargetAbstractionLayer extends AbstractLayer {

    /**
     * The singleton instance.
     */
    private static ILayer instance = null;

    /**
     * Create the Target Abstraction layer.
     */
    private TargetAbstractionLayer() {
        // "TAB" identifies this layer; the package ties the layer to this package.
        super("TAB", TargetAbstractionLayer.class.getPackage());
    }

    /**
     * Return the singleton instance, creating it on first use.
     */
    public static ILayer getInstance() {
        // No locking here; creation happens on the first call, during Messages class
        // initialisation.
        if (instance == null) {
            instance = new TargetAbstractionLayer();
        }
        return instance;
    }
}
