/*
 * Gives this package one shared ILayer, built once at class load; the private constructor leaves
 * getInstance as the only way to obtain it.
 */
package com.belbelio.debug.dtsl.tools;

import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * Layer interface supporting translation for this plug-in
 *
 */
public final class ToolsLayer extends AbstractLayer
{
	private static ILayer instance = new ToolsLayer();

	private ToolsLayer()
	{
		super("DTT", ToolsLayer.class.getPackage());
	}
	
	public static ILayer getInstance()
	{
		return instance;
	}
}
