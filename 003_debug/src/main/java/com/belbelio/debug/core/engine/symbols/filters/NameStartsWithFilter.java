/*
 * Accepts symbols whose whole name matches a regular expression, after an optional inner filter
 * passes. Symbols flagged case-insensitive are tested against a case-insensitive copy of the
 * pattern. If the own name fails, names reached through specification and abstract-instance links
 * are tried. childrenToSearch never prunes.
 */
package com.belbelio.debug.core.engine.symbols.filters;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;

import java.util.List;
import java.util.regex.Pattern;

public class NameStartsWithFilter implements ISymbolFilter
{
	public static final int NAME_LOOKUP_SIZE = 100;

	private final Pattern pattern;
	private final Pattern caseInsensitivePattern;
	private final ISymbolFilter filter;
	private final boolean removeTemplateParameters;

	public NameStartsWithFilter(final Pattern pattern, final ISymbolFilter filter)
	{
		this(pattern, filter, false);
	}

	public NameStartsWithFilter(final Pattern pattern, final ISymbolFilter filter, final boolean removeTemplateParameters)
	{
		this.pattern = pattern;
		// Only the pattern's source text is reused, so flags compiled into the original Pattern
		// are not carried into this copy.
		caseInsensitivePattern = Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE);

		ISymbolFilter f = filter;
		if (f == SymbolFilterFactory.ANY_SYMBOL_FILTER)
		{
			f = null;
		}
		this.filter = f;
		this.removeTemplateParameters = removeTemplateParameters;
	}

	public boolean returnSymbol(final ISymbol symbol) throws DebugException
	{
		if (filter != null)
		{
			final boolean passed = filter.returnSymbol(symbol);
			if (!passed)
			{ return false; }
		}
		String symName = removeTemplateParameters(symbol.getName());
		boolean matched;

		if (symbol.getProperties().hasCaseInsensitiveName() && symbol.getProperties().getCaseInsensitiveName())
		{
			// matches() needs the entire name to fit, so a prefix search needs a pattern such as
			// "get.*".
			matched = caseInsensitivePattern.matcher(symName).matches();
		}
		else
		{
			matched = pattern.matcher(symName).matches();
		}

		if (!matched)
		{
			ISymbol temp = symbol;
			// Linked names are tested with the case-sensitive pattern only. The walk stops at the
			// first match or at a symbol with neither link.
			while (temp.getProperties().hasSpecification() || temp.getProperties().hasAbstractInstance())
			{
				if (temp.getProperties().hasSpecification())
				{
					temp = temp.getProperties().getSpecification();
					symName = removeTemplateParameters(temp.getName());
					if (pattern.matcher(symName).matches())
					{ return true; }
				}
				if (temp.getProperties().hasAbstractInstance())
				{
					temp = temp.getProperties().getAbstractInstance();
					symName = removeTemplateParameters(temp.getName());
					if (pattern.matcher(symName).matches())
					{ return true; }
				}
			}
		}
		return matched;
	}

	public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
	{
		return symbol.findChildSymbols(null);
	}

	/**
	 * Strips template arguments only when the flag is set and the name holds '<'. For example,
	 * "Foo<int>::bar" becomes "Foo::bar".
	 */
	String removeTemplateParameters(String name)
	{
		if (!removeTemplateParameters || !name.contains("<"))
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

	@Override
	public String toString()
	{
		return new StringBuilder("NameStartsWithFilter(\"").append(pattern.toString()).append("\")").toString();
	}
}
