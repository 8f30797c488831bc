/*
 * Supplies ARM-specific answers to the generic run-control support. Bit 0 of an address selects
 * Thumb or ARM, and a dynamic call target is taken from R12. A dynamic-linker fixup routine is
 * scanned for its branch through ip, and a GOT address is placed 8 bytes past its symbol.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.GenericRunControlSupport;
import com.belbelio.util.Tuple;

public class ARMRunControlSupport extends GenericRunControlSupport
{
	public ARMRunControlSupport(IConnection connection, ARMVeneerDetector veneerDetector) throws DebugException
	{
		super(connection, veneerDetector);
	}

	@Override
	protected IInstructionSet getInstructionSet(IAddress address)
	{
		// Picks the instruction set from bit 0 of the raw address.
		return getInstructionSet(address.getAddress());
	}

	@Override
	protected Tuple<IAddress, IInstructionSet> getDynamicFunctionCallAddress(IExecutionContext execContext,
			IAddressSpace addressSpace) throws DebugException
	{
		long value = getConnection().getRegisterContext(execContext).findRegister(ARMRegisterNames.R12)
				.getValueAsLong(execContext);

		// Bit 0 only marks the instruction set, so it is cleared for the address but still read
		// below; for example R12 = 0x8001 gives address 0x8000 in Thumb.
		IAddress address = getConnection().getAddressFactory().createAddress(addressSpace, value & 0xFFFFFFFEL);
		IInstructionSet instSet = getInstructionSet(value);

		return new Tuple<IAddress, IInstructionSet>(address, instSet);
	}

	private IInstructionSet getInstructionSet(long value)
	{
		IInstructionSet instSet;
		// Any odd value means Thumb and any even value means ARM.
		if ((value & 0x00000001) == 0x00000001)
		{
			instSet = ARMInstructionSets.THUMB;
		}
		else
		{
			instSet = ARMInstructionSets.ARM;
		}
		return instSet;
	}

	@Override
	protected IAddress findDestinationAddress(IExecutionContext execContext, IAddress dlFixupAddr) throws DebugException
	{
		/*
		 * each ARM instruction is 4 bytes. Search the first 15 instructions
		 * for the branch to the resolved function.
		 */
		long[] instructionStream = getConnection().getCodeMemoryAccess().readMemory32(execContext, dlFixupAddr, 15);

		// Only the first match counts, and its index times 4 is the offset; a match at index 3
		// returns dlFixupAddr + 12.
		for (int i = 0; i < instructionStream.length; i++)
		{
			long currentInst = instructionStream[i];
			if (currentInst == 0xE12FFF1CL) // bx ip
			{
				return dlFixupAddr.addOffset(i * 4);
			}
			else
			{
				if (currentInst == 0xE1A0F00CL) // mov pc, ip
				{
					return dlFixupAddr.addOffset(i * 4);
				}
			}
		}
		// When none of the 15 words matches, the result is null, which the caller must handle.
		return null;
	}

	@Override
	protected IAddress getGotAddress(IExecutionContext execContext, ISymbol gotSymbol) throws DebugException
	{
		ISymbolContext context = getConnection().getSymbolContext(execContext);
		// Returns the GOT symbol's address plus 8 bytes.
		return SymbolUtil.getAddress(gotSymbol, context).addOffset(8);
	}
}
