/*
 * Lazily created singleton text layer built from "ROS" and this class's package; getInstance is
 * not synchronized.
 */
package com.belbelio.debug.os.stopmode;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

public final class RtosLayer extends AbstractLayer
{
	private static ILayer instance;

	private RtosLayer()
	{
		super("ROS", RtosLayer.class.getPackage());
	}

	public static ILayer getInstance()
	{
		if (instance == null)
		{
			instance = new RtosLayer();
		}
		return instance;
	}
}
