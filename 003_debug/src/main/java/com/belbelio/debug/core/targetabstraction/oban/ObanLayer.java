/*
 * Provides one lazily created text layer, built from the identifier "AV8" and the package of this
 * class, through a private constructor and a static getter.
 */
package com.belbelio.debug.core.targetabstraction.oban;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * Defines the Oban layer
 */
public final class ObanLayer extends AbstractLayer
{
	private static ILayer instance = null;

	/**
	 * Construct the Oban layer.
	 */
	private ObanLayer()
	{
		super("AV8", ObanLayer.class.getPackage());
	}


	public static ILayer getInstance()
	{
		if (instance == null)
			instance = new ObanLayer();

		return instance;
	}

}
