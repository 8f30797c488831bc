package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IOutputValueStyler;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.output.OutputFormatter;

import java.io.IOException;
import java.io.Writer;

/**
 * <code>CTypeFormatterLiteralOutputFormatter</code> is an OutputFormatter for
 * use by the CType formatter. It is used to extract literal values for output
 * in the type name, e.g. template<type A, int B = 4>.
 */
public class CTypeFormatterLiteralOutputFormatter extends OutputFormatter
{
	/**
	 * Constructor
	 *
	 * @param outputStyler
	 */
	CTypeFormatterLiteralOutputFormatter(IOutputValueStyler outputStyler)
	{
		// Used by CTypeFormatter.printStructure to print template value arguments, so the output
		// goes inside "<...>" of a type name.
		super(outputStyler);
	}

	@Override
	protected String getArrayElementSeparator()
	{
		// Separators are a bare "," with no following space, which keeps type names compact.
		return ","; //$NON-NLS-1$
	}

	@Override
	protected String getArrayEndDelimiter()
	{
		return "]"; //$NON-NLS-1$
	}

	@Override
	protected String getArrayStartDelimiter()
	{
		return "["; //$NON-NLS-1$
	}

	@Override
	protected String getHashEndDelimiter()
	{
		return "}"; //$NON-NLS-1$
	}

	@Override
	protected String getHashKeyValueSeparator()
	{
		return ","; //$NON-NLS-1$
	}

	@Override
	protected String getHashPairSeparator()
	{
		return ","; //$NON-NLS-1$
	}

	@Override
	protected String getHashStartDelimiter()
	{
		return "{"; //$NON-NLS-1$
	}

	@Override
	protected String getStructElementSeparator()
	{
		return ","; //$NON-NLS-1$
	}

	@Override
	protected String getStructEndDelimiter()
	{
		return "}"; //$NON-NLS-1$
	}

	@Override
	protected String getStructStartDelimiter()
	{
		return "{"; //$NON-NLS-1$
	}

	@Override
	protected boolean printNakedAtomicValues()
	{
		// Returns true so that atomic template values are printed on their own.
		return true;
	}

	/**
	 * Writes nothing before each member, leaving only the values inside the braces.
	 */
	@Override
	protected void printMemberPrefix(Writer writer, IFieldSymbol memberSymbol) throws SymbolException, IOException, DebugException
	{
	}

}
