/*
 * Lets the decoder ask for the instruction record at an address, given as an address object, as a
 * raw value with security and hypervisor flags, or as a 64-bit value with an AArch64 flag and
 * address-space type.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

public interface TraceCallbacks
{
	public InstructionRecord getInstructionRecord(IAddress address, InstructionSet paintedInstructionSet);
	public InstructionRecord getInstructionRecord(long address, boolean nonSecure, boolean hypervisor, InstructionSet paintedInstructionSet);
	public InstructionRecord getInstructionRecord64b(long address, boolean nonSecure, boolean aarch64, int aspaceType, InstructionSet paintedInstructionSet);
}
