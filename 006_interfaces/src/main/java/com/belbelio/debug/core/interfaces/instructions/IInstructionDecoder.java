package com.belbelio.debug.core.interfaces.instructions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * An interface for decoding instructions. Since we have many instruction sets we need to
 * be able to manage a set of decoders per instruction set.
 * 
 */
public interface IInstructionDecoder {

	/**
	 * Decodes the instruction at the given address.
	 * 
	 * @param context - the context to run the command in
	 * @param address - the address where the instruction is
	 * @param instructionSet - the instruction set the instruction is
	 * @return the details of the instruction
	 * @throws DebugException - if an error occurs decoding the instruction
	 */
	IInstructionDetails decode(@NonNull IExecutionContext context, IAddress address, IInstructionSet instructionSet)
			throws DebugException;

	/**
	 * Decodes the instruction at the given address.
	 * 
	 * @param context - the context to run the command in
	 * @param address - the address where the instruction is
	 * @return the details of the instruction
	 * @throws DebugException - if an error occurs decoding the instruction
	 */
	IInstructionDetails decode(@NonNull IExecutionContext context, IAddress address) throws DebugException;

	/**
	 * Returns the number of instructions present in a memory chunk.
	 * 
	 * @param context - the context to run the command in
	 * @param addressRange - The address range over which this chunk is being analyzed.
	 * @return the total number of instructions.
	 * @throws DebugException - if an error occurs decoding the instruction
	 */
	long getNumberOfInstructions(@NonNull IExecutionContext context, @NonNull IAddressRange addressRange)
			throws DebugException;

}
