package com.belbelio.debug.core.targetabstraction.arm.registers;

import com.belbelio.debug.core.engine.symbols.SymbolQuality;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.AbstractRegisterFormatter;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterFormatter;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.HexNumberHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Formatter for rendering registers that contain address values
 * 
 */
public class ARMAddressRegisterFormatter extends AbstractRegisterFormatter implements IRegisterFormatter
{
	/**
	 * Orders symbols by name so the choice of symbol is repeatable. If either name cannot be read,
	 * the pair is treated as equal instead of failing the sort.
	 */
	private static final Comparator<ISymbol>	SymbolNameComparator	= new Comparator<ISymbol>()
																				{

																					public int compare(ISymbol o1, ISymbol o2)
																					{
																						try
																						{
																							return o1.getName().compareTo(o2.getName());
																						}
																						catch (DebugException e)
																						{
																							return 0;
																						}
																					}

																				};

	/**
	 * Format the given register
	 */
	public String formatRegister(IRegister register, IConnection context, IExecutionContext execContext) throws DebugException
	{
		StringBuilder builder = new StringBuilder();

		// first write the hex value of the register
		builder.append(HexNumberHelper.longToHexString(register.getValueAsLong(execContext), 8));

		// get the nearest function symbols to the address held in the register
		IAddress executionAddress = context.getExecutionState().getExecutionAddress(execContext);
		// The register value is read as an offset in the same address space as the current
		// execution address.
		IAddress address = context.getAddressFactory().createAddress(executionAddress.getAddressSpace(), register.getValueAsLong(execContext));
		List<IAddressRangeSymbol> symbols = context.getSymbolController().getSymbolTable().findNearestSymbolsByAddress(address, SymbolFilterFactory.ALL_FUNCTION_TYPES_FILTER);

		symbols = SymbolQuality.getBestSymbols(symbols);

		// if symbols were found by the symbol controller
		if (symbols.size() > 0)
		{
			// if more than one symbol sort by name then grab the first one
			Collections.sort(symbols, SymbolNameComparator);

			// if the symbol has a base address associated with it then write
			// the hex offset from it to the builder
			ISymbol symbol = symbols.get(0);
			// Only the first symbol after sorting is tried. If its name contains "$" or it has no
			// base address, nothing follows the hex value and no other candidate is used.
			if (!symbol.getName().contains("$") && symbol.getProperties().contains(SymbolProperties.BASE_ADDRESS))
			{
				IAddress baseAddress = symbol.getProperties().getBaseAddress();
				builder.append(" <");
				builder.append(symbol.getName());
				builder.append("+");
				// This is the distance of the register address from the symbol's base. For
				// example, base 0x8000 and register 0x8010 give "+" then 0x10 in hex.
				builder.append(HexNumberHelper.longToHexString(address.offsetFrom(baseAddress)));
				builder.append(">");

			}
		}

		return builder.toString();
	}

}
