package com.belbelio.debug.interpreter.cmm;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * A singleton class that defines the CMM Interpreter Layer.
 *
 */
public final class CMMInterpreterLayer extends AbstractLayer
{
    /**
     * CMMInterpreterLayer constructor.
     */
    private CMMInterpreterLayer()
    {
        // "CMM" is the namespace prefix for this component's messages, tied to this package.
        super("CMM", CMMInterpreterLayer.class.getPackage()); //$NON-NLS-1$
    }

    /** instance of the CMM interpreter Layer */
    private static ILayer instance = null;

    /**
     * Gets an instance of the CMM interpreter Layer.  This layer describes the namespace prefix for CMM messages.
     *
     * @return an instance of the CMM interpreter Layer
     */
    public static ILayer getInstance()
    {
        // Created on the first call. The static block in Messages calls this so the layer exists
        // before any message is used.
        if (instance == null)
        {
            instance = new CMMInterpreterLayer();
        }

        return instance;
    }
}
