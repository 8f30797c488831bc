package com.belbelio.debug.core.interfaces.instructions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

import javax.annotation.Nullable;

/**
 * An interface for disassemblers. This will be implemented by the various debug
 * agent services to provide the proper disassembly. The services can check the
 * model for the appropriate type when disassembly is requested and return the
 * appropriate disassembler that can handle that kind of disassembly.
 * 
 */
public interface IInstructionDisassembler {

	/**
	 * Disassembles the bytes provided in the correct instruction set and returns
	 * the disassembly details.
	 * 
	 * @param context - the context to use
	 * @param resolver - the symbol resolver to correctly show symbols
	 * @param instructionSet - the instruction set the memory is in
	 * @param desiredByteOrder - if not null, the desired byte order to disassemble instruction
	 * @param address - the address of the bytes to disassemble
	 * @param memory - the memory bytes to disassemble
	 * @param includeSymbolsNearAddress - whether to include symbols near the address when disassembling
	 * @return return the disassembly values for the given bytes
	 * @throws DebugException - thrown if an error occurs getting the details
	 */
	IDisassemblyDetails disassemble(@NonNull IExecutionContext context, ISymbolResolver resolver,
			IInstructionSet instructionSet, @Nullable ByteOrder desiredByteOrder, IAddress address, byte[] memory,
			boolean includeSymbolsNearAddress) throws DebugException;

	/**
	 * Disassembles the bytes for a range of instructions and returns the disassembly details.
	 * 
	 * @param context - the context to use
	 * @param resolver - the symbol resolver to correctly show symbols
	 * @param instructionSet - the instruction set the memory is in
	 * @param desiredByteOrder - if not null, the desired byte order to disassemble instruction
	 * @param instructionAddressSize - size of an address for the instruction being disassembled
	 * @param address - the address to disassemble instructions from
	 * @param numInstructions - the number of instructions to disassemble
	 * @param includeSymbolsNearAddress - whether to include symbols near the address when disassembling
	 * @param includeOpcodes - whether to include Opcode values in disassembly output
	 * @return return the disassembly values for the given bytes
	 * @throws DebugException - thrown if an error occurs getting the details
	 */
	IDisassemblyDetails disassemble(@NonNull IExecutionContext context, ISymbolResolver resolver,
			IInstructionSet instructionSet, @Nullable ByteOrder desiredByteOrder, int accessWidth, IAddress address,
			boolean includeRegistersRead, boolean useImageIfAvailable) throws DebugException;

	IDisassemblyDetails[] disassemble(@NonNull IExecutionContext context, ISymbolResolver resolver,
			IInstructionSet instructionSet, @Nullable ByteOrder desiredByteOrder, int instructionAddressSize,
			IAddress address, int numInstructions, int offset, boolean includeSymbolsNearAddress, boolean includeOpcodes)
			throws DebugException;

	/**
	 * Lists all of the instruction sets supported by this disassembler.
	 * 
	 * @param context - the context to run the command in
	 * @return the list of instruction sets
	 */
	List<IInstructionSet> listInstructionSets(IExecutionContext context);

	/**
	 * Disassembles the bytes provided in the correct instruction set and returns
	 * the disassembly details of the previous instruction in memory.
	 * 
	 * @param context - the context to use
	 * @param resolver - the symbol resolver to correctly show symbols
	 * @param instructionSet - the instruction set the memory is in
	 * @param desiredByteOrder - if not null, the desired byte order to disassemble instruction
	 * @param address - the address of the bytes to disassemble in memory is where the current instruction is located
	 * @param memory - the memory bytes to disassemble to identify the address of the previous instruction
	 * @param includeSymbolsNearAddress - whether to include symbols near the address when disassembling
	 * @return return the disassembly values for the previous instruction
	 * @throws DebugException - thrown if an error occurs getting the details
	 */
	IDisassemblyDetails disassemblePreviousInstruction(@NonNull IExecutionContext context, ISymbolResolver resolver,
			IInstructionSet instructionSet, @Nullable ByteOrder desiredByteOrder, IAddress address, byte[] memory,
			boolean includeSymbolsNearAddress) throws DebugException;

	/**
	 * Disassembles the bytes provided in the correct instruction set and returns
	 * the disassembly details of the previous instruction in memory.
	 * 
	 * @param context - the context to use
	 * @param resolver - the symbol resolver to correctly show symbols
	 * @param instructionSet - the instruction set the memory is in
	 * @param desiredByteOrder - if not null, the desired byte order to disassemble instruction
	 * @param previousInstructionSize - the size of the previous instruction in bytes
	 * @param address - the address of the bytes to disassemble in memory is where the current instruction is located
	 * @param includeSymbolsNearAddress - whether to include symbols near the address when disassembling
	 * @param includeOpcodes - whether to include Opcode values in disassembly output
	 * @return return the disassembly values for the previous instruction
	 * @throws DebugException - thrown if an error occurs getting the details
	 */
	IDisassemblyDetails disassemblePreviousInstruction(@NonNull IExecutionContext context, ISymbolResolver resolver,
			IInstructionSet instructionSet, @Nullable ByteOrder desiredByteOrder, int previousInstructionSize,
			IAddress address, boolean includeSymbolsNearAddress, boolean includeOpcodes) throws DebugException;

}
