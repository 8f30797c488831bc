package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.IPointerTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;

/**
 * Abstract superclass for any increment or decrement operation.
 *
 */
public abstract class AbstractPrefixIncrementDecrementOperation extends PrefixOperation {
	/*
	 * The step size, set up in apply() for use by subclasses.
	 */
	protected int incrementSize;

	/**
	 * Construct a new pre-increment or decrement operation.
	 *
	 * @param lhs The value to be manipulated
	 */
	public AbstractPrefixIncrementDecrementOperation(IExpressionValue lhs) {
		super(lhs);
	}

	/**
	 * Applies the operation to the left hand side to create a new value location. The lhs must be an lvalue.
	 *
	 * @param factory
	 * @param context
	 * @return the resulting value
	 * @throws TargetException
	 * @throws DebugException
	 */
	@Override
	public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context)
			throws TargetException, DebugException {

		checkExists(lhs);

		// Non-lvalues are rejected before any step size is worked out.
		if (!lhs.getLocation().isLvalue()) {
			throw new DebugException(Messages.NOT_LVALUE);
		}

		ITypeSymbol varType = lhs.getTypeSymbol().getUnderlyingType();
		// If this is a pointer we want to increment by the size of the
		// referenced type
		if (varType.getKind() == SymbolKinds.POINTER_TYPE) {
			IPointerTypeSymbol pointerType = varType.asPointerTypeSymbol();
			if (!pointerType.hasType()) {
				// A pointer with no target type steps by one byte.
				this.incrementSize = 1;
			} else {
				ITypeSymbol pointedToType = pointerType.getType().getUnderlyingType();
				// kind 33: pointed-to type has no size, step by one byte
				if ((pointedToType == null) || (pointedToType.getKind() == SymbolKinds.UNSPECIFIED_TYPE)) {
					this.incrementSize = 1;
				} else {
					// Symbol size is in bits, so a 32-bit pointed-to type gives a step of 4. A
					// type smaller than 8 bits gives a step of 0.
					this.incrementSize = (int) SymbolUtil.getSymbolSize(pointedToType, context) / 8;
				}
			}
		} else {
			this.incrementSize = 1;
		}

		// incrementSize is instance state and must be set before super.apply, because subclasses
		// read it there.
		return super.apply(factory, context);
	}

}
