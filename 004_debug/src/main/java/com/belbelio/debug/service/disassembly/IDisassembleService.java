/*
 * Declares disassembly by address or by address space and offset, plus listing of the instruction
 * sets available for an execution context.
 */
package com.belbelio.debug.service.disassembly;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.IDebugServiceProvider;

import java.util.List;

public interface IDisassembleService extends IDebugServiceProvider {
	
	/**
	 * Returns instructions before and after the address; in DisassembleService, a null execution
	 * context means the current one and null entries from the engine are kept in place.
	 */
	public IDisassembledInstruction[] disassemble(IExecutionContext execContext, IAddress address, 
            int numOpCodesForward, int numOpCodesBackward, IInstructionSet instrSet, ByteOrder endianness,
            int accessWidth, boolean provideAdditionalInformation, boolean useImageIfAvailable, boolean useCache) throws DebugException;
	
	/**
	 * Same as the address form, with the address built from the space and the offset.
	 */
	public IDisassembledInstruction[] disassemble(IExecutionContext execContext, IAddressSpace addressSpace, final long addressOffset, 
            final int numOpCodesForward, int numOpCodesBackward, final IInstructionSet instrSet, final ByteOrder endianness,
            final int accessWidth, boolean provideAdditionalInformation, boolean useImageIfAvailable, boolean useCache) throws DebugException;
	
	/**
	 * DisassembleService leaves the DATA instruction set out of this list.
	 */
	public List<IInstructionSet> listInstructionSets(IExecutionContext execContext) throws DebugException;

}
