package com.belbelio.debug.output;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

import java.io.IOException;
import java.io.Writer;

/**
 * Uses braces for arrays, structs and hashes, and writes "name = " before struct members.
 */
class JythonOutputFormatter extends OutputFormatter
{
	/**
	 * Constructor
	 */
	JythonOutputFormatter()
	{
		super(new JythonOutputStyler());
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

	/**
	 * Hash pairs use ":" and "," with no spaces, unlike the ", " used for arrays and structs.
	 */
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

	/**
	 * Prints a prefix for struct member (the name of the member).
	 *
	 * @param outputStream the stream to write the prefix to
	 * @param memberSymbol the member symbol
	 * @throws SymbolException when the member symbol is invalid
	 * @throws IOException when the result stream throws up
	 */
	@Override
	protected void printMemberPrefix(Writer outputStream, IFieldSymbol memberSymbol) throws SymbolException, IOException, DebugException
	{
		String prefix = "";

		// Kind 43 takes the member's own name; kind 42 takes its type's name, and only when it has
		// a type. Any other kind, or an empty name, prints neither a prefix nor " = ".
		if (memberSymbol.getKind() == SymbolKinds.MEMBER)
			prefix = memberSymbol.getName();
		else if (memberSymbol.getKind() == SymbolKinds.INHERITANCE && memberSymbol.hasType())
			prefix = memberSymbol.getType().getName();

		if (prefix.length() != 0)
		{
			outputStream.append(prefix);
			outputStream.append(" = ");
		}
	}

	@Override
	protected boolean printNakedAtomicValues()
	{
		return true;
	}
}
