/*
 * Registers strncpy with char pointer destination and source plus an int length; the inherited
 * apply copies at most that many bytes, stopping after a zero byte, and pads the remaining
 * positions up to the length with zeros.
 */
package com.belbelio.debug.core.engine.expreval.builtins;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

public class StrncpyFunction extends AbstractStrcpyFunction {

	StrncpyFunction(ISymbolContext context) throws DebugException {
		super("strncpy", //$NON-NLS-1$
				SymbolUtil.getPointer(SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char"), //$NON-NLS-1$
						context),
				SymbolUtil.getPointer(SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char"), //$NON-NLS-1$
						context),
				SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "int")); //$NON-NLS-1$
	}
}
