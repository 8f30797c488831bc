/*
 * Holds a single AbstractLayer named CDP for this package; it is created eagerly in the static
 * initializer and shared through getInstance, and the private constructor blocks other instances.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

public final class ConfigDatabaseParserLayer extends AbstractLayer
{
    private static ILayer instance;

    private ConfigDatabaseParserLayer()
    {
        super("CDP", ConfigDatabaseParserLayer.class.getPackage()); //$NON-NLS-1$
    }

    public static ILayer getInstance()
    {
        return instance;
    }

    static
    {
        instance = new ConfigDatabaseParserLayer();
    }
}
