package com.belbelio.debug.core.engine.expreval.builtins;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

/**
 * This is a variant of <code>strncmp</code>.
 * <p>
 * We report both strings as being exhausted if a null character occurs in
 * either string before the length number of bytes have been compared. Lengths
 * that are clearly too big will just cause a read error in the comparison.
 * </p>
 */
public class StrncmpFunction extends AbstractStrcmpFunction {

	/**
	 * The third int argument limits the bytes compared. A negative value is rejected, and a value
	 * past readable memory fails with a read error.
	 */
	StrncmpFunction(ISymbolContext context) throws DebugException {
		super("strncmp", //$NON-NLS-1$
				SymbolUtil.getPointer(SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char"), //$NON-NLS-1$
						context),
				SymbolUtil.getPointer(SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char"), //$NON-NLS-1$
						context),
				SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "int")); //$NON-NLS-1$
	}
}
