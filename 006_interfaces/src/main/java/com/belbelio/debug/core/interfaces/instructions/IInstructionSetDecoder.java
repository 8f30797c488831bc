package com.belbelio.debug.core.interfaces.instructions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * A decoder of opcodes for a given instruction set.
 * 
 */
public interface IInstructionSetDecoder {

	/**
	 * Decodes the instruction at the given address.
	 * 
	 * @param context - the context to run the command in
	 * @param address - the address where the instruction is
	 * @return the details of the instruction
	 * @throws DebugException - if an error occurs decoding the instruction
	 */
	IInstructionDetails decode(@NonNull IExecutionContext context, @NonNull IAddress address) throws DebugException;

	/**
	 * Gets the instruction set that this decoder can handle.
	 * 
	 * @return the decoder's instruction set
	 */
	IInstructionSet getInstrutionSet();
}
