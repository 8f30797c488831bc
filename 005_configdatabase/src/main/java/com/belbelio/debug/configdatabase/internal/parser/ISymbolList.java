/*
 * Symbol collection filled by two addSymbol overloads, one for strings and one for IParameter
 * objects, and read through getList.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.IParameter;

public interface ISymbolList
{
    public abstract Iterable<String> getList();

    public abstract void addSymbol(IParameter< ? > symbol);

    public abstract void addSymbol(String symbol);
}
