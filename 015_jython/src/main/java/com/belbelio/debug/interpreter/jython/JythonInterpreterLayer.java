/*
 * Lazily created singleton ILayer, identified by the string "JYI" and bound to this package
 * through AbstractLayer. Messages fetches it before loading its bundles and returns it from
 * getLayer.
 */
package com.belbelio.debug.interpreter.jython;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

public final class JythonInterpreterLayer extends AbstractLayer
{
    private static ILayer instance = null;

    private JythonInterpreterLayer()
    {
        super("JYI", JythonInterpreterLayer.class.getPackage()); //$NON-NLS-1$
    }

    public static ILayer getInstance()
    {
        if (instance == null)
        {
            instance = new JythonInterpreterLayer();
        }
        return instance;
    }

}
