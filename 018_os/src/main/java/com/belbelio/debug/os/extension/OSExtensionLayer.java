/*
 * Holds the package's single text layer, created on the first getInstance call from the string EOS
 * and this package.
 */
package com.belbelio.debug.os.extension;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

public final class OSExtensionLayer extends AbstractLayer {

    private static ILayer instance;

    private OSExtensionLayer() {
        super("EOS", OSExtensionLayer.class.getPackage());
    }

    public static ILayer getInstance() {
        if (instance == null) {
            instance = new OSExtensionLayer();
        }
        return instance;
    }
}
