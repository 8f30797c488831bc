/*
 * Configures the shared OutputFormatter for the debug service's value strings by supplying its
 * punctuation and a few printing choices. Arrays, structs and hashes all open with "{" and close
 * with "}". Array and struct elements are joined by ", ", while hash pairs use "," with no space
 * and ":" between key and value. Each struct member is preceded by its name and " = ", and
 * printStructure is left empty so no structure text is emitted through it. The styler passed to
 * the superclass is an anonymous subclass that overrides nothing.
 */
package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.output.AbstractOutputValueStyler;
import com.belbelio.debug.output.OutputFormatter;

import java.io.IOException;
import java.io.Writer;

/**
 * Default implementation for output formatting strings
 */
public class DebugServiceOutputFormatter extends OutputFormatter {

	/**
	 * Default constructor
	 */
	public DebugServiceOutputFormatter() {
		// AbstractOutputValueStyler is abstract, so an empty anonymous subclass is what
		// instantiates it, keeping all inherited behaviour.
		super(new AbstractOutputValueStyler() {
		});
	}

	@Override
	protected String getArrayElementSeparator() {
		return ", "; //$NON-NLS-1$
	}

	@Override
	protected String getArrayEndDelimiter() {
		return "}"; //$NON-NLS-1$
	}

	@Override
	protected String getArrayStartDelimiter() {
		return "{"; //$NON-NLS-1$
	}

	@Override
	protected String getStructElementSeparator() {
		return ", "; //$NON-NLS-1$
	}

	@Override
	protected String getStructEndDelimiter() {
		return "}"; //$NON-NLS-1$
	}

	@Override
	protected String getStructStartDelimiter() {
		return "{"; //$NON-NLS-1$
	}

	@Override
	protected String getHashStartDelimiter()
	{
		return "{"; //$NON-NLS-1$
	}

	@Override
	protected String getHashEndDelimiter()
	{
		return "}"; //$NON-NLS-1$
	}

	@Override
	protected String getHashKeyValueSeparator()
	{
		return ":"; //$NON-NLS-1$
	}

	@Override
	protected String getHashPairSeparator()
	{
		return ","; //$NON-NLS-1$
	}

	@Override
	protected void printMemberPrefix(final Writer writer, final IFieldSymbol memberSymbol)
			throws SymbolException, IOException, DebugException {
		String name = ""; //$NON-NLS-1$
		// Named members print their own name, anonymous members the name of their type
		if (memberSymbol.getKind() == SymbolKinds.MEMBER)
			name = memberSymbol.getName();
		else if (memberSymbol.getKind() == SymbolKinds.INHERITANCE && memberSymbol.hasType())
			name = memberSymbol.getType().getName();

		// Any other kind, or an inheritance entry with no type, leaves the name empty, and then no
		// prefix is written at all, not even the " = ".
		if (name.length() != 0) {
			writer.append(name);
			writer.append(" = "); //$NON-NLS-1$
		}
	}

	@Override
	protected boolean printNakedAtomicValues() {
		return true;
	}

	@Override
	protected void printStructure(final IExecutionContext execContext, final Writer writer, final ITypeSymbol typeSymbol, final IExpressionValue expressionValue) throws DebugException, IOException {
		// Intentionally prints nothing
	}

}
