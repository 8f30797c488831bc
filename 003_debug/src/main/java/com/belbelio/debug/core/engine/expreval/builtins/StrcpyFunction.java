/*
 * Registers strcpy with two char pointer parameters, so calls take exactly two arguments; the
 * inherited apply then copies source bytes up to and including the first zero byte and returns the
 * destination.
 */
package com.belbelio.debug.core.engine.expreval.builtins;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

public class StrcpyFunction extends AbstractStrcpyFunction {

	StrcpyFunction(ISymbolContext context) throws DebugException {
		super("strcpy", //$NON-NLS-1$
				SymbolUtil.getPointer(SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char"), //$NON-NLS-1$
						context),
				SymbolUtil.getPointer(SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char"), //$NON-NLS-1$
						context));
	}
}
