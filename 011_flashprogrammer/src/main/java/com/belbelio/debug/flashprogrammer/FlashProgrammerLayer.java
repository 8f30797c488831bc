package com.belbelio.debug.flashprogrammer;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * This class defines the Layering context of this plugin to allow better exceptions
 */
public final class FlashProgrammerLayer extends AbstractLayer {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ILayer instance = new FlashProgrammerLayer();
    
    
    private FlashProgrammerLayer() {
        super("FLP", FlashProgrammerLayer.class.getPackage()); // $NON-NLS-1$
        
    }
    
    /**
     * Accessor for the singleton instance.
     */
    public static ILayer getInstance() {
        return instance;
    }
}
