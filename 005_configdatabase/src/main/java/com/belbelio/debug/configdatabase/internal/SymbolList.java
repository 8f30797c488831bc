/*
 * Collects symbols as an ordered list of strings. A parameter is stored as the text of its
 * toString, so a StringParameter becomes "Parameter 'x' has default value y".
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.belbelio.debug.configdatabase.internal.parser.ISymbolList;

import java.util.ArrayList;

/**
 * Class representing a symbol list
 */

public class SymbolList
	implements
		ISymbolList
{
    ArrayList<String> symbols;
    
    public SymbolList()
    {
        symbols = new ArrayList<String>();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void addSymbol(IParameter<?> s)
    {
        symbols.add(addString(s));
    }
    
    
	private String addString(IParameter<?> s)
	{
		return s.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public Iterable<String> getList()
	{
		// The live list is returned, with duplicates kept.
		return symbols;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addSymbol(String s)
	{
		symbols.add(s);
	}
}
