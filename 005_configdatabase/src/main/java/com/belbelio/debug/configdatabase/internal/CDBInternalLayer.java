/*
 * Provides one shared text layer tagged "TPL" and tied to this package, created when the class
 * loads and reached through getInstance.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

public final class CDBInternalLayer extends AbstractLayer {
    private static ILayer instance = new CDBInternalLayer();

    private CDBInternalLayer() {
        super("TPL", CDBInternalLayer.class.getPackage()); //$NON-NLS-1$;
    }
    
    public static ILayer getInstance() {
        return instance;
    }
}
