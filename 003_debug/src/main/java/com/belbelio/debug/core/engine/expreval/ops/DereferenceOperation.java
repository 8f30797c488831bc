package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;

/**
 * Applies the * operator: the result is the object at the address that a pointer holds, or the
 * first element of an array.
 */
public class DereferenceOperation extends NumericOperation {

	private final IExpressionValue lhs;

	private final boolean completeType;

	/**
	 * @param lhs the pointer or array
	 * @param completeType if true, an incomplete type pointed at is replaced by its definition, so
	 *            that its members can be found
	 */
	public DereferenceOperation(IExpressionValue lhs, boolean completeType) {
		this.lhs = lhs;
		this.completeType = completeType;
	}

	@Override
	public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context)
			throws TargetException, DebugException, ExpressionEvalException {
		ITypeSymbol pointerType = lhs.getTypeSymbol().getUnderlyingType();
		ITypeSymbol targetType = pointerType.getProperties().getType();
		if (completeType) {
			targetType = SymbolUtil.completeType(context, targetType.getUnqualifiedType());
		}
		// kind 33 is void
		if (targetType.getUnderlyingType().getKind() == SymbolKinds.UNSPECIFIED_TYPE) {
			throw new ExpressionEvalException(Messages.CANNOT_DEREFERENCE_VOID);
		}
		long size = SymbolUtil.getSymbolSize(targetType, context);
		if (isArrayType(pointerType)) {
			return factory.createElementLocation(context, targetType, lhs.getLocation().getContainerSize(), size, 0, lhs, 0);
		}
		return factory.createAddressLocation(context, targetType, size, size, 0L,
				lhs.readTypedAsAddress(context.getExecutionContext()), context.getConnection());
	}
}
