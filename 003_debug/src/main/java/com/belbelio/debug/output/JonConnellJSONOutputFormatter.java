/*
 * Writes a struct or union as a delimited list of its base classes followed by its members, using
 * the separators and delimiters inherited from JSONOutputFormatter. Before printing, a value that
 * does not already sit in a LocationValue is read once with readTyped and rewrapped, so every
 * member is then taken from that one buffer.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.LocationValue;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.IOException;
import java.io.Writer;

class JonConnellJSONOutputFormatter extends JSONOutputFormatter
{
	@Override
	protected void printStructure(IExecutionContext execContext, Writer resultStream, ITypeSymbol typeSymbol, IExpressionValue value)
			throws DebugException, IOException
	{
		resultStream.write(getStructStartDelimiter());
		String sep = "";
		// The new LocationValue uses the value's size for both size arguments, a zero offset and
		// the container's endianness, and holds the bytes that readTyped returned.
		if (!(value.getLocation() instanceof LocationValue))
		{
			ILocation loc = new LocationValue(value.getLocation().getSize(), value.getLocation().getSize(), 0, value.readTyped(execContext), value.getLocation().getContainerEndian());
			value = new ExpressionValue(value.getSymbolContext(), typeSymbol, loc);
		}
		// Base classes are written before ordinary members, and the separator starts empty so
		// nothing comes before the first entry.
		for (ISymbol sym : typeSymbol.findChildSymbols(SymbolFilterFactory.INHERITANCE_FILTER))
		{
			resultStream.write(sep);
			printMember(execContext, resultStream, sym.asFieldSymbol(), value);
			sep = getStructElementSeparator();
		}
		// Members reuse the same sep, so a separator also goes between the last base class and the
		// first member.
		for (ISymbol sym : typeSymbol.findChildSymbols(SymbolFilterFactory.MEMBER_FILTER))
		{
			resultStream.write(sep);
			printMember(execContext, resultStream, sym.asFieldSymbol(), value);
			sep = getStructElementSeparator();
			// A union prints only its first member.
			if (typeSymbol.getKind() == SymbolKinds.UNION_TYPE)
				break;
		}
		resultStream.write(getStructEndDelimiter());
	}
}
