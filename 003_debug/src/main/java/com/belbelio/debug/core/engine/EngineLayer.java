package com.belbelio.debug.core.engine;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 *
 * Text layer implementation, used to reference logging messages for
 * the RVD - RVD Engine
 *
 */
public final class EngineLayer extends AbstractLayer {
    /**
     * Instance of the EngineLayer
     */
    private static ILayer instance = null;

    /**
     * Private constructor
     */
    private EngineLayer() {
        // The "COR" code and this package identify the layer to AbstractLayer.
        super("COR", EngineLayer.class.getPackage());
    }

    /**
     * Returns the EngineLayer instance
     *
     * @return The ILayer instance
     */
    public static ILayer getInstance() {
        // The layer is created on the first request and reused afterwards, so every caller gets
        // the same instance.
        if (instance == null) {
            instance = new EngineLayer();
        }

        return instance;
    }
}
