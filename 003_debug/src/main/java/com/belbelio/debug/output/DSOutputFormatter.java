/*
 * Lays out DS-5 style output by pairing OutputFormatter with a DSOutputStyler. Arrays, structs and
 * hashes are wrapped in braces. Array and struct items are separated by ", ", hash entries by ","
 * with ":" between key and value, and struct members are introduced as "name = ".
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

import java.io.IOException;
import java.io.Writer;

/**
 * Output formatter for DS-5 as a whole.
 */
class DSOutputFormatter extends OutputFormatter
{
    DSOutputFormatter()
    {
        super(new DSOutputStyler());
    }

    @Override
    protected String getArrayElementSeparator()
    {
        return ", ";
    }

    @Override
    protected String getArrayEndDelimiter()
    {
        return "}";
    }

    @Override
    protected String getArrayStartDelimiter()
    {
        return "{";
    }

    @Override
    protected String getStructElementSeparator()
    {
        return ", ";
    }

    @Override
    protected String getStructEndDelimiter()
    {
        return "}";
    }

    @Override
    protected String getStructStartDelimiter()
    {
        return "{";
    }

    @Override
    protected String getHashStartDelimiter()
    {
        return "{";
    }

    @Override
    protected String getHashEndDelimiter()
    {
        return "}";
    }

    @Override
    protected String getHashKeyValueSeparator()
    {
        return ":";
    }

    @Override
    protected String getHashPairSeparator()
    {
        return ",";
    }

    @Override
    protected void printMemberPrefix(Writer writer, IFieldSymbol memberSymbol) throws SymbolException, IOException,
        DebugException
    {
        String name = "";

        // Members use their own name and inherited bases use the base type's name; any other kind,
        // or a base with no type, keeps the empty name and so prints no prefix at all.
        if (memberSymbol.getKind() == SymbolKinds.MEMBER)
        {
            name = memberSymbol.getName();
        }
        else if (memberSymbol.getKind() == SymbolKinds.INHERITANCE && memberSymbol.hasType())
        {
            name = memberSymbol.getType().getName();
        }

        if (name.length() != 0)
        {
            writer.append(name);
            writer.append(" = ");
        }
    }

    @Override
    protected boolean printNakedAtomicValues()
    {
        return true;
    }
}
