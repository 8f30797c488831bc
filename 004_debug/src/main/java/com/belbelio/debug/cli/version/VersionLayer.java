package com.belbelio.debug.cli.version;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * This singleton class is the layer for DS-5 version and build details.
 */
public final class VersionLayer extends AbstractLayer
{
    /** The unique instance of this class. */
    private static ILayer instance = null;

    /**
     * The constructor is hidden.
     */
    private VersionLayer()
    {
        // Supply the acronym and the package.
        super("VSN", VersionLayer.class.getPackage()); //$NON-NLS-1$
    }

    /**
     * Get an instance of the ILayer interface for version and build details.
     *
     * @return an instance of the ILayer interface.
     */
    public static ILayer getInstance()
    {
        // Created on the first call and reused afterwards. Messages calls this from its static
        // initialiser, before any bundle is loaded.
        if (instance == null)
        {
            // Instantiate the singleton on request.
            instance = new VersionLayer();
        }

        // Return the singleton.
        return instance;
    }
}
