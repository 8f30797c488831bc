package com.belbelio.debug.interpreters;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * All locations in interpreter plug-in assign to this layer.
 */
public final class InterpreterLayer extends AbstractLayer {

    private static ILayer instance = null;

    /**
     * Singleton constructor
     */
    private InterpreterLayer() {
        // "ITR" and this package identify locations reported against this layer.
        super("ITR", InterpreterLayer.class.getPackage());
    }

    /**
     * @return the singleton layer instance
     */
    public static ILayer getInstance() {
        // Created on the first call; later calls return that same instance.
        if(instance == null) {
            instance = new InterpreterLayer();
        }
        return instance;
    }
}
