/*
 * Decides whether a debug symbol's simple name equals a fixed name, and whether a parent's
 * children are worth searching at all. returnSymbol first defers to an optional inner filter. It
 * then compares names, ignoring case only for symbols flagged case-insensitive, and falls back to
 * names reached through specification and abstract-instance links. childrenToSearch builds a set
 * of child names once per large parent and keeps it in the parent's properties, where later
 * searches reuse it.
 */
package com.belbelio.debug.core.engine.symbols.filters;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NameFilter implements ISymbolFilter
{

	/**
	 * Below this child count childrenToSearch returns the children unfiltered and caches no name
	 * set.
	 */
	public static final int NAME_LOOKUP_SIZE = 100;

	private final String name;
	private final ISymbolFilter filter;
	private final boolean removeTemplateParameters;

	public NameFilter(final String name, final ISymbolFilter filter)
	{
		this(name, filter, false);
	}

	/**
	 * The stored name is stripped here when the flag is set, so later comparisons strip only the
	 * symbol's side. ANY_SYMBOL_FILTER, matched by identity, becomes null so returnSymbol skips a
	 * call that always passes.
	 */
	public NameFilter(final String name, final ISymbolFilter filter, final boolean removeTemplateParameters)
	{
		this.removeTemplateParameters = removeTemplateParameters;
		this.name = removeTemplateParameters(name);
		ISymbolFilter f = filter;
		if (f == SymbolFilterFactory.ANY_SYMBOL_FILTER)
		{
			f = null;
		}
		this.filter = f;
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
			matched = symName.equalsIgnoreCase(name);
		}
		else
		{
			matched = symName.equals(name);
		}
		if (!matched)
		{
			ISymbol temp = symbol;
			// Linked names are compared case-sensitively, returning on the first hit. The walk
			// ends at a symbol with neither link. One pass may follow both links, the second from
			// the symbol reached by the first.
			while (temp.getProperties().hasSpecification() || temp.getProperties().hasAbstractInstance())
			{
				if (temp.getProperties().hasSpecification())
				{
					temp = temp.getProperties().getSpecification();
					symName = removeTemplateParameters(temp.getName());
					if (symName.equals(name))
					{ return true; }
				}
				if (temp.getProperties().hasAbstractInstance())
				{
					temp = temp.getProperties().getAbstractInstance();
					symName = removeTemplateParameters(temp.getName());
					if (symName.equals(name))
					{ return true; }
				}
			}
		}
		return matched;
	}

	/**
	 * Returns either every child or an empty list. The parent is pruned when neither its children
	 * nor the enumerators of its enumeration children carry the wanted name.
	 */
	public List<ISymbol> childrenToSearch(final ISymbol symbol) throws DebugException
	{
		final List<ISymbol> list = symbol.findChildSymbols(null);

		if (!symbol.getProperties().hasNameLookup())
		{
			// If the number of children is small don't bother with a lookup
			if (list.size() < NAME_LOOKUP_SIZE)
			{ return list; }

			final Set<String> nameLookup = new HashSet<String>();
			// Scan through child and add them in
			for (final ISymbol child : list)
			{
				// Both raw and template-stripped forms are stored, so a filter built with or
				// without stripping still hits.
				nameLookup.add(normalizeName(child, child.getName()));
				nameLookup.add(normalizeName(child, removeTemplateParametersExternal(child.getName())));

				// Go deeper into certain types
				switch (child.getKind())
				{
				// Enumerators go into the parent's set too, so searching for an enumerator's name
				// does not prune the parent holding the enumeration.
				case SymbolKinds.ENUMERATION_TYPE:
					for (ISymbol enumChild : child.findChildSymbols(null))
					{
						nameLookup.add(normalizeName(enumChild, enumChild.getName()));
						nameLookup.add(normalizeName(enumChild, removeTemplateParametersExternal(enumChild.getName())));
					}
					break;
				}
			}
			symbol.getProperties().setNameLookup(nameLookup);
		}

		final Set<String> nameLookup = symbol.getProperties().getNameLookup();
		if (nameLookup.contains(name))
		{ return list; }
		// Case-insensitive children were stored upper-cased. For example, a flagged child "Count"
		// is stored as "COUNT" and is found when searching for "count".
		if (nameLookup.contains(name.toUpperCase()))
		{ return list; }
		return Collections.emptyList();
	}

	/**
	 * Normalize names of symbols for name lookups
	 * @param symbol the symbol the name belongs to
	 * @param symname the name to normalize
	 * @return the normalized name
	 * @throws PropertyException
	 * @throws DebugException
	 */
	private String normalizeName(final ISymbol symbol, final String symname) throws PropertyException, DebugException
	{
		String name = symname;
		if (symbol.getProperties().hasCaseInsensitiveName() && symbol.getProperties().getCaseInsensitiveName())
		{
			name = name.toUpperCase();
		}
		return name;
	}

	private String removeTemplateParameters(final String name)
	{
		if (removeTemplateParameters)
		{ return removeTemplateParametersExternal(name); }
		return name;
	}

	/**
	 * Drops everything between '<' and its matching '>' by counting open brackets, so nesting is
	 * handled. For example, "map<int, vector<char>>::find" becomes "map::find". Names without '<'
	 * come back unchanged.
	 */
	public static String removeTemplateParametersExternal(String name)
	{
		if (name.contains("<"))
		{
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
		}
		return name;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("NameFilter(\"").append(name).append("\")").toString();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Compares only name and inner filter; hashCode combines the same two fields, so equal filters
	 * hash alike.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj instanceof NameFilter)
		{
			final NameFilter other = (NameFilter) obj;
			return safeCompare(name, other.name) && safeCompare(filter, other.filter);
		}
		return false;
	}

	private boolean safeCompare(final Object first, final Object second)
	{
		if (first == null && second == null)
		{ return true; }
		if (second == null || first == null)
		{ return false; }
		return first.equals(second);
	}

	@Override
	public int hashCode()
	{
		if (name == null && filter == null)
			return 0;
		if (name == null)
			return filter.hashCode();
		if (filter == null)
			return name.hashCode();
		return name.hashCode() ^ filter.hashCode();
	}

}
