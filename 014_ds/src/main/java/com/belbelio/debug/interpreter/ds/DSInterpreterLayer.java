/*
 * Provides one lazily created text layer named "CMD" for this package; the first getInstance call
 * builds it, and later calls return that same instance.
 */
package com.belbelio.debug.interpreter.ds;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * Interpreter layer 
 */
public final class DSInterpreterLayer extends AbstractLayer
{
    private static ILayer instance = null;

    private DSInterpreterLayer()
    {
        super("CMD", DSInterpreterLayer.class.getPackage());
    }

    public static ILayer getInstance()
    {
        if (instance == null)
        {
            instance = new DSInterpreterLayer();
        }
        return instance;
    }
}
