package com.belbelio.debug.cli;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * The {@link ILayer} for the CLI.
 */
public final class CLILayer extends AbstractLayer {

    /** Instance */
    private static ILayer instance = null;
    
    /* Constructor */
    private CLILayer() {
        super("CLI", CLILayer.class.getPackage());
    }

    /**
     * Returns the {@link ILayer} for the CLI.
     * 
     * @return The {@link ILayer} for the CLI
     */
    public static ILayer getInstance() {
        // The instance is created on first call. Messages calls this from its static initialiser
        // and from getLayer, so both share one layer.
        if (instance == null) {
            instance = new CLILayer();
        }
        
        return instance;
    }
    
}
