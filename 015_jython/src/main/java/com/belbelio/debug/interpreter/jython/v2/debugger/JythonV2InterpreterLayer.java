/*
 * Provides one shared text layer for this package, built lazily on the first getInstance call from
 * the fixed identifier and this class's package.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

public final class JythonV2InterpreterLayer extends AbstractLayer {
	
	private static ILayer instance = null;

	private JythonV2InterpreterLayer() {
		super("JYTH", JythonV2InterpreterLayer.class.getPackage());
	}
	
	public static ILayer getInstance() {
		if (instance == null) {
			instance = new JythonV2InterpreterLayer();
		}
		return instance;
	}

}
