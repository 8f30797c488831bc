/*
 * Script location as absolute and abstract paths, plus its arguments.
 */
package com.belbelio.debug.configdatabase.interfaces;

public interface IScript
{
	public abstract String getAbsolutePath();
	public abstract String getArguments();
	public abstract String getAbstractPath();
}
