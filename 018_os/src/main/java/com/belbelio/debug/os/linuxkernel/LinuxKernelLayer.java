/*
 * Provides a single lazily created text layer identified as "LKN" and bound to this package.
 */
package com.belbelio.debug.os.linuxkernel;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

public final class LinuxKernelLayer extends AbstractLayer {
	
	private static ILayer instance;

	private LinuxKernelLayer() {
		super("LKN", LinuxKernelLayer.class.getPackage()); //$NON-NLS-1$
	}
	
	public static ILayer getInstance() {
		// The first call creates the instance, and later calls return that same object.
		if(instance == null) {
			instance = new LinuxKernelLayer();
		}		
		return instance;
	}

}
