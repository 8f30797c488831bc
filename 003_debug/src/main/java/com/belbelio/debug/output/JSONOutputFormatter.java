/*
 * Lays out values as JSON by pairing OutputFormatter with a JSONOutputStyler. Arrays use square
 * brackets, structs and hashes use braces, items are separated by bare commas, and member names
 * become quoted keys. validate checks a finished output string with JSONValidator, and
 * printEscapedString hands each character to JSONOutputStyler for escaping.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.json.JSONValidator;
import com.belbelio.util.Platform;

import java.io.IOException;
import java.io.Writer;

/**
 * Output formatter for JSON as a whole.
 */
class JSONOutputFormatter extends OutputFormatter
{
    JSONOutputFormatter()
    {
        super(new JSONOutputStyler());
    }

    @Override
    protected String getArrayStartDelimiter()
    {
        return "[";
    }

    @Override
    protected String getArrayEndDelimiter()
    {
        return "]";
    }

    @Override
    protected String getArrayElementSeparator()
    {
        return ",";
    }

    @Override
    protected String getStructStartDelimiter()
    {
        return "{";
    }

    @Override
    protected String getStructEndDelimiter()
    {
        return "}";
    }

    @Override
    protected String getStructElementSeparator()
    {
        return ",";
    }

    @Override
    public void validate(String output)
    {
        if (!JSONValidator.validate(output))
        {
            // Output that fails validation raises an unchecked exception whose message carries the
            // whole text after a platform line separator.
            throw new RuntimeException("JSONOutputFormatter tried to output invalid JSON:" + Platform.LS
                + output);
        }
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
    protected void printMemberPrefix(Writer writer, IFieldSymbol memberSymbol) throws IOException,
        DebugException
    {
        // Members and typed inherited bases supply the key; any other kind still writes a key, the
        // empty string "", so unlike the DS formatter the prefix is never left out.
        String name = "";
        
        if (memberSymbol.getKind() == SymbolKinds.MEMBER)
        {
            name = memberSymbol.getName();
        }
        else if (memberSymbol.getKind() == SymbolKinds.INHERITANCE && memberSymbol.hasType())
        {
            name = memberSymbol.getType().getName();
        }

        writer.write("\"");
        writer.write(name);
        writer.write("\"");
        writer.write(":");
    }

    /**
     * Print an arbitrary utf-16 string value escaped for json
     * @param writer the output writer
     * @param string the string to escape
     * @throws IOException if the output write fails
     */
    @Override
    protected void printEscapedString(Writer writer, String string) throws IOException
    {
        writer.write("\"");
        // Each UTF-16 code unit is handled separately, so a surrogate pair reaches
        // stringifyRawChar as two chars.
        for (int i=0; i<string.length(); i++)
        {
            char c = string.charAt(i);
            writer.write(JSONOutputStyler.stringifyRawChar(c));
        }
        writer.write("\"");
    }

    @Override
    protected boolean printNakedAtomicValues()
    {
        // Returns false, where the DS formatter returns true.
        return false;
    }
}
