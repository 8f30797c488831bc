package com.belbelio.debug.service.disassembly;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.service.registers.RegisterValue;
import com.belbelio.debug.service.variables.Variable;

import java.util.List;
import java.util.Set;

/**
 * Represents the result of disassembly
 */
public interface IDisassembledInstruction {
	
	/**
	 * Returns the raw disassembly string
	 * @return A string with the raw decode of a instruction
	 */
	String getDisassembly();
	
	/**
	 * Returns the size of the instruction in bytes
	 * @return instruction size in bytes
	 */
	int getInstructionSize();
	
	/**
	 * @return A byte array representing the memory range of the instruction
	 */
	byte[] getMemoryAtInstructionAddress();
	
	/**
	 * Returns the byte order of this instruction
	 * @return The byte order of this instruction
	 */
	ByteOrder getByteOrder();
	
	/**
	 * Returns the address which this instruction is disassembled from
	 * @return the disassembly address
	 */
	IAddress getDisassembledInstructionAddress();
	
	/**
	 * Returns the labels attached to the address of this instruction
	 * 
	 * @return The label names for this address
	 */
	List<String> getLabels();
	
	/**
	 * @return The registers used by this particular instruction, can be null if not supported.
	 */
	Set<RegisterValue> getRegistersUsedByInstruction();
	
	/**
	 * @return The variables used by this particular instruction, can be null if not supported.
	 */
	Set<Variable> getVariablesUsedByInstruction();
	
	/**
	 * @return The opcode of this instruction
	 */
	String getOpcode();
	
	/**
	 * @return The instruction set this instruction uses
	 */
	IInstructionSet getInstructionSet();
}
