package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.text.IFormattedMessage;

/**
 * Applies an address of operation to an lvalue.
 *
 */
public class AddressOfOperation extends NumericOperation {
	private final IExpressionValue lhs;

	private final ISymbol variable;

	/**
	 * Construct an address of operation.
	 *
	 * @param lhs the lvalue whose address is to be taken.
	 */
	public AddressOfOperation(IExpressionValue lhs) {
		// With no variable, a failure on a register location reports the generic register message.
		this(lhs, null);
	}

	public AddressOfOperation(IExpressionValue lhs, ISymbol variable) {
		this.lhs = lhs;
		this.variable = variable;
	}

	/**
	 * Applies the operation to the left hand side to create a new value. The
	 * left-hand side must be an lvalue or this will produce an error.
	 *
	 * @param factory
	 * @param context
	 * @return the resulting value
	 * @throws TargetException
	 * @throws DebugException
	 * @throws ExpressionEvalException
	 */
	@Override
	public IExpressionValue apply(IExpressionValueFactory factory,
			ISymbolContext context) throws TargetException, DebugException,
			ExpressionEvalException {
		ITypeSymbol typeSymbol = this.lhs.getTypeSymbol();
		switch (typeSymbol.getKind()) {
		case SymbolKinds.REFERENCE_TYPE:
		case SymbolKinds.RVALUE_REFERENCE_TYPE:
			// Arrays and functions already stand for their address,
			// so the value is returned unchanged.
			return this.lhs;
		default:
			break;
		}
		// create pointer type from variable type
		ITypeSymbol pointerToTypeSymbol = createPointerType(typeSymbol, context);
		IAddress address = findAddress(lhs.getLocation());
		// findAddress returns null when no location in the value has an address, for example an
		// empty list.
		if (address == null) {
			throw new ExpressionEvalException(Messages.ILLEGAL_ADDRESS_OF);
		}
		return factory.createAddressValueLocation(context, pointerToTypeSymbol, address);
	}

	private IAddress findAddress(ILocation value)
			throws IllegalStateException, DebugException {
		switch (value.getKind()) {
		case LOCATION_ADDRESS:
			/* Normal case, address of some symbol */
			return value.getAddress().addOffset(value.getOffset() / 8);

		case LOCATION_REGISTER:
			try {
				// Succeeds only for a register that has an address. Otherwise getAddress throws
				// UnsupportedOperationException.
				return value.getAddress().addOffset(value.getOffset() / 8);
			} catch (UnsupportedOperationException e) {
				// The register has no address; report it against the
				// symbol if one is known.
				final IFormattedMessage message;
				if (this.variable == null) {
					message = Messages.CANNOT_TAKE_ADDRESS_OF_REGISTER.format();
				} else {
					message = Messages.CANNOT_TAKE_ADDRESS_OF_SYMBOL.format(this.variable.getName());
				}
				throw new ExpressionEvalException(message);
			}

		case LOCATION_LIST:
			/* This was a composite value, find first one with an address */
			for (ILocation v : value.listLocations()) {
				IAddress address = findAddress(v);
				if (address != null)
					return address;
			}
			break;

		default:
			/* No address found, return null */
			break;
		}

		return null;
	}
}
