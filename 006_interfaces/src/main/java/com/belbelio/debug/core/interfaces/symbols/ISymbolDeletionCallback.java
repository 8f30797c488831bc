package com.belbelio.debug.core.interfaces.symbols;

/*
 * Callback to perform actions when related symbol(s) deleted
 */
public interface ISymbolDeletionCallback
{
	/**
	 * Gets no arguments, so implementations must hold any state they need.
	 */
	public void performActionOnErase();
}
