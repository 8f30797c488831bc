package com.belbelio.debug.core.interfaces.instructions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;

import java.util.List;
import java.util.Set;

/**
 * The details related to the results of a disassembly. This includes the assembler
 * instruction and the related details like the address and size of the instruction.
 * 
 */
public interface IDisassemblyDetails {

	/**
	 * Gets the disassembled instruction.
	 * 
	 * @return the assembler instruction
	 */
	String getDisassembly();

	/**
	 * Gets the size of the instruction in bytes.
	 * 
	 * @return the instruction size
	 */
	int getInstructionSize();

	/**
	 * Gets the opcode for the instruction.
	 * 
	 * @return the opcode
	 */
	String getOpCode();

	/**
	 * Gets the raw memory at the address in debug target
	 * 
	 * @return the raw memory in same endianism of target
	 */
	byte[] getMemoryAtAddress();

	/**
	 * Get the byte order for the instruction.
	 * 
	 * @return the byte order
	 */
	ByteOrder getByteOrder();

	/**
	 * Gets the address of the disassembled instruction
	 * 
	 * @return the address
	 */
	IAddress getDisassembledInstructionAddress();

	/**
	 * Gets the labels that start at the disassembled instruction
	 * 
	 * @return the labels
	 */
	List<String> getLabels();

	/**
	 * Gets the registers used when disassembling instruction.
	 * 
	 * @return the registers used
	 */
	Set<IRegister> getRegistersUsedByInstruction();

	/**
	 * Gets instruction set in which the instruction was disassembled.
	 * 
	 * @return the instruction set
	 */
	IInstructionSet getInstructionSet();
}
