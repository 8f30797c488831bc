/*
 * Eagerly created singleton text layer tagged "CDB" for this package; Messages forces its creation
 * and returns it from getLayer.
 */
package com.belbelio.debug.configdatabase;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

public final class ConfigDatabaseLayer extends AbstractLayer
{

    private static ILayer instance = new ConfigDatabaseLayer();

    private ConfigDatabaseLayer()
    {
        super("CDB", ConfigDatabaseLayer.class.getPackage());
    }

    public static ILayer getInstance()
    {
        return instance;
    }
}
