/*
 * Implements IEvent directly instead of through AbstractEvent and stores its symbol set and
 * connection; its constructor takes the symbols first, unlike the other events here.
 */
package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;

import java.util.Set;

public class SymbolQueryEvent implements IEvent
{
	private final Set<String> symbols;
	private final IConnection connection;

	public SymbolQueryEvent(Set<String> symbols, IConnection connection)
	{
		this.symbols = symbols;
		this.connection = connection;
	}

	public Set<String> getSymbols()
	{
		return symbols;
	}

	@Override
	public IConnection getConnection()
	{
		return connection;
	}
}
