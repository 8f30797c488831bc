package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Set;

/**
 * Evaluates an address space cast.
 *
 */
public class AddressSpaceCastOperation extends NumericOperation {

	private final String addressSpaceName;
	private final IExpressionValue value;
	private final ITypeSymbol type;

	/**
	 * Constructor.
	 *
	 * @param addressSpaceName the address space prefix.
	 * @param type the type of the value being created.
	 * @param value the value to convert.
	 */
	public AddressSpaceCastOperation(String addressSpaceName, ITypeSymbol type, IExpressionValue value) {
		this.addressSpaceName = addressSpaceName;
		this.value = value;
		this.type = type;
	}

	@Override
	public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws DebugException {
		IAddressSpace addressSpace = null;

		/* First find the appropriate address space */
		Set<IAddressSpace> spaces = context.getConnection().getAddressFactory().getAddressSpaces();

		// The first space whose prefixes contain the name wins. If several match, Set iteration
		// order decides which one.
		for (IAddressSpace space : spaces) {
			if (space.getAddressPrefixes().contains(addressSpaceName)) {
				addressSpace = space;
				break;
			}
		}

		/* Exit if no address space found */
		if (addressSpace == null)
			throw new DebugException(Messages.INVALID_ADDRESS_SPACE.format(addressSpaceName));

		/* Convert value to an address */
		IExecutionContext execContext = context.getExecutionContext();
		// The value is read as a long and used as an offset from the space's zero address. For
		// example, 0x1000 gives zero address + 0x1000.
		long integralPart = value.readTypedAsLong(execContext);

		IAddress zeroAddress = addressSpace.getZeroAddress();
		IAddress address = zeroAddress.addOffset(integralPart);

		// The result takes the cast's type, not the type of the original value.
		return factory.createAddressValueLocation(context, this.type, address);
	}
}
