package com.belbelio.debug.os.linux;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

public final class LinuxLayer extends AbstractLayer {
    private static ILayer instance = null;
    
    /**
     * Given due care and attention, this constructor should be private
     */
    private LinuxLayer() {
        super("LUX", LinuxLayer.class.getPackage());
    }
    
    /**
     * Created on the first call and the same instance is returned afterwards.
     */
    public static ILayer getInstance() {
        if (instance == null) {
            instance = new LinuxLayer();
        }
        return instance;
    }
    
}
