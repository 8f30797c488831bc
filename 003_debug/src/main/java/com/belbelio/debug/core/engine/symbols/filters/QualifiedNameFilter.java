/*
 * Accepts symbols whose fully qualified name, built by SymbolFormatter with template arguments
 * removed, equals a given name, once an optional inner filter passes. Case is ignored only for
 * symbols flagged case-insensitive. Every child is searched.
 */
package com.belbelio.debug.core.engine.symbols.filters;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.output.SymbolFormatter;

import java.util.List;

public class QualifiedNameFilter implements ISymbolFilter
{

	private final String name;
	private final ISymbolFilter filter;
	/**
	 * One formatter per filter instance, reused for every symbol examined.
	 */
	ISymbolFormatter formatter = SymbolFormatter.create();

	public QualifiedNameFilter(ISymbol scope, String name, ISymbolFilter filter)
	{
		//todo take scope into account when matching
		this.name = name;
		this.filter = filter;
	}

	public boolean returnSymbol(ISymbol symbol) throws DebugException
	{
		if (filter != null)
		{
			final boolean passed = filter.returnSymbol(symbol);
			if (!passed)
			{ return false; }
		}

		//todo: not efficient - a qualified name is generated for each symbol examined
		String qualifiedName = formatter.getFullyQualifiedName(symbol);
		// Only the symbol's side is stripped; the stored name is compared as given. For example,
		// "ns::Box<int>::get" becomes "ns::Box::get".
		qualifiedName = removeTemplateParameters(qualifiedName);

		if (symbol.getProperties().hasCaseInsensitiveName() && symbol.getProperties().getCaseInsensitiveName())
		{
			return qualifiedName.equalsIgnoreCase(name);
		}
		else
		{
			return qualifiedName.equals(name);
		}
	}

	public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
	{
		//todo find cleverer way to walk the tree
		return symbol.findChildSymbols(null);
	}

	/**
	 * Always strips, unlike the flag-controlled copy in NameStartsWithFilter.
	 */
	String removeTemplateParameters(String name)
	{
		if (!name.contains("<"))
		{ return name; }
		final StringBuilder sb = new StringBuilder();
		int ignore = 0;
		for (int i = 0; i < name.length(); i++)
		{
			final char c = name.charAt(i);
			switch (c)
			{
			case '<':
				ignore++;
				continue;
			case '>':
				ignore--;
				continue;
			default:
				if (ignore == 0)
				{
					sb.append(c);
				}
				continue;
			}
		}
		name = sb.toString();
		return name;
	}
}
