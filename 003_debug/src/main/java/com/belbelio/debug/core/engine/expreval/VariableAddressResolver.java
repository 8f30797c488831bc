/*
 * Turns an expression string into a target address for one execution context. It evaluates the
 * expression as C against the connection's symbol context, wrapped in
 * SymbolContextWithNoRegisters, and rejects results that are not a sized base or pointer value. It
 * then maps the value's location kind to an address. Each call that gets past the type check
 * records the location size, so getSize reports the size from the most recent such call.
 */
package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.IAddressResolver;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

/**
 * IAddressResolver implementation.
 *
 * This evaluates expressions and returns the address of the respective symbol.
 *
 */
public class VariableAddressResolver implements IAddressResolver {

	private final IConnection connection;
	/**
	 * Starts at 0 and is overwritten by each resolution that reaches the location step, so it
	 * carries no per-expression state.
	 */
	private long size;

	/**
	 * Constructs a VariableAddressResolver
	 *
	 * @param connection
	 *            the IConnection to be used for symbol lookups
	 */
	public VariableAddressResolver(IConnection connection) {
		this.connection = connection;
	}

	/**
	 * Resolve an expression into its address.
	 *
	 * @return the address of the evaluated expression in the supplied context
	 */
	@Override
	public IAddress resolveAddress(IExecutionContext execContext, String expression) throws DebugException {
		IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C"); //$NON-NLS-1$

		try {
			ISymbolContext context = new SymbolContextWithNoRegisters(connection.getSymbolContext(execContext));
			IExpressionValue value;

			try {
				value = evaluator.evaluate(expression, context);
			} catch (RegisterNotFoundException re) {

				// A register that evaluation could not read is looked up in the register context,
				// and its address, when registerAddress gives one, is returned for the whole
				// expression.
				IRegister r = connection.getRegisterContext(execContext).findRegister(re.getName());
				IAddress address = r.registerAddress();

				if (address != null) {
					return address;
				} else {
					// This rethrow is still inside the outer try, so the outer handler turns it
					// into an address failure.
					throw re;
				}
			} catch (DebugException de) {
				// Other evaluation failures are rewrapped as BreakpointResolutionException,
				// keeping the message and cause.
				IFormattedMessage message = de.getFormattedMessage();
				Throwable cause = de.getCause();
				throw new BreakpointResolutionException(message, cause);
			}

			// Runs before the location is read, so rejected expressions leave size unchanged.
			checkType(context, value.getTypeSymbol(), expression);

			ILocation loc = value.getLocation();
			size = loc.getSize();

			switch (loc.getKind()) {
			case LOCATION_ADDRESS:
				// Offset is in bits
				return loc.getAddress().addOffset(loc.getOffset() / 8);
			case LOCATION_REGISTER:
				IAddress address = loc.getRegister().registerAddress();
				if (address != null) {
					return address;
				}
				throw new DebugException(Messages.UNABLE_TO_CALCULATE_EXPRESSION_ADDRESS.format(expression));
			case LOCATION_VALUE:
				// Here the value itself holds the address, so it is read rather than located.
				return value.readTypedAsAddress(execContext);
			case LOCATION_ADDRESS_VALUE:
				return value.readTypedAsAddress(execContext);
			}

			throw new DebugException(Messages.UNABLE_TO_CALCULATE_EXPRESSION_ADDRESS.format(expression));
		} catch (RegisterNotFoundException re) {
			// Catches any register lookup failure in this block, including the rethrow above.
			throw new DebugException(Messages.UNABLE_TO_CALCULATE_EXPRESSION_ADDRESS.format(expression));
		}
	}

	public long getSize() {
		return size;
	}

	/**
	 * Ensure the specified type is a base or pointer type with a non-zero size
	 */
	private void checkType(ISymbolContext context, ITypeSymbol type, String expression)
	        throws TargetException, PropertyException, FeatureNotSupportedException, DebugException {
		type = type.getUnqualifiedType();

		// Computed once for both branches; a zero-sized or unencoded base type fails, and any kind
		// other than base or pointer is non-scalar.
		long size = SymbolUtil.getSymbolSize(type, context);

		if (type.getKind() == SymbolKinds.BASE_TYPE) {
			if (!type.getProperties().hasEncoding() || size == 0) {
				throw new DebugException(Messages.INVALID_BASE_TYPE.format(expression));
			}
		} else if (type.getKind() == SymbolKinds.POINTER_TYPE) {
			if (size == 0) {
				throw new DebugException(Messages.INVALID_POINTER_TYPE.format(expression));
			}
		} else {
			throw new DebugException(Messages.NON_SCALAR_VALUE.format(expression));
		}
	}
}
