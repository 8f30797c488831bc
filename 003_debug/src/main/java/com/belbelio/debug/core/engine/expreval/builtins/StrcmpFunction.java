/*
 * Registers strcmp with two char pointer parameters; with no length argument, the inherited apply
 * compares byte by byte until the bytes differ or both are zero, returning their difference.
 */
package com.belbelio.debug.core.engine.expreval.builtins;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

class StrcmpFunction extends AbstractStrcmpFunction {

	StrcmpFunction(ISymbolContext context) throws DebugException {
		super("strcmp", //$NON-NLS-1$
				SymbolUtil.getPointer(SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char"), //$NON-NLS-1$
						context),
				SymbolUtil.getPointer(SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char"), //$NON-NLS-1$
						context));
	}
}
