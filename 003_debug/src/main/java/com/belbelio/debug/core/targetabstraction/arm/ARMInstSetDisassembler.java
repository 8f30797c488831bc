/*
 * Disassembles one 32-bit ARM instruction at a time by handing its word to the library
 * disassembler. The core version and VFP/NEON setting passed with each word are chosen once, in
 * the constructor, from the target architecture. The buffer-based and data-provider entry points
 * both lead into the private disassemble, which creates a symbol callback for each call, uses it
 * for address-to-name lookups and releases it afterwards. disassembleBackwards reads the word that
 * ends at the given address, orders its bytes by the requested byte order and reports it as a
 * one-entry list.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDataProvider;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSetDisassembler;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.disasm.arm.Disassembler;
import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.debug.icodec.InstructionDecoder;
import com.belbelio.util.ByteManipulator;

import java.util.Collections;
import java.util.List;

/**
 * ARM instruction disassembler
 */
public class ARMInstSetDisassembler extends BaseARMInstSetDisassembler
{
	/**
	 * Chosen in the constructor and passed on every disassembleARM call; the v6-M and v7-M targets
	 * share the v7EM setting.
	 */
	private Architecture.CoreVersion coreVersion;
	private Architecture.VFPNEONVersion vfpNeonVersion;
	
	public ARMInstSetDisassembler(IConnection connection, ARMDisassembler disas, Disassembler disassembler,
			InstructionDecoder decoder, IARMArchitecture arch)
	{
		super(connection, disas, disassembler, decoder, ARMInstructionSets.ARM);
		
		// Any architecture other than the two M profiles and v8 falls through to v7-A, so a new
		// architecture constant gets v7-A decoding unless a branch for it is added here.
		if(arch == ARMArchitectures.ARM_V7M || arch == ARMArchitectures.ARM_V6M) 	//For M Cores
		{
			coreVersion = Architecture.CoreVersion.core_v7EM;		// M cores
			vfpNeonVersion = Architecture.VFPNEONVersion.vfpneon_unsafe;
		}
		else if(arch == ARMArchitectures.ARM_V8)
		{
			coreVersion = Architecture.CoreVersion.core_v8A_32;
			vfpNeonVersion = Architecture.VFPNEONVersion.vfpneon_unsafe;
		}
		else
		{
			coreVersion = Architecture.CoreVersion.core_v7A;
			vfpNeonVersion = Architecture.VFPNEONVersion.vfpneon_unsafe;
		}
	}

	@Override
	public byte[] disassembleBackwardsFromBuffer(IExecutionContext execContext, IAddress address, byte[] memory,
			StringBuilder disassembly) throws DebugException
	{
		// This path has no caller-supplied data memory access, so the symbol callback reads
		// through the connection's data memory.
		return disassemble(execContext, address, this.connection.getDataMemoryAccess(), memory, disassembly);
	}

	/**
	 * Disassemble ARM opcode
	 * @param execContext
	 * @param address
	 * @param dataMemoryAccess 
	 * @param memory
	 * @param disassembly
	 * @return the bytes that were disassembled
	 * @throws DebugException
	 */
	private byte[] disassemble(IExecutionContext execContext, IAddress address, IMemoryAccess dataMemoryAccess, byte[] memory,
			StringBuilder disassembly) throws DebugException
	{
		// Packs the buffer into one opcode word, so the bytes must already be in the order
		// intFromBytes expects; disassembleBackwards applies its byte-order step before calling
		// here.
		int opcode = ByteManipulator.intFromBytes(memory);
		DisasslibCallback symbolCallback = new DisasslibCallback(execContext, dataMemoryAccess, address.getAddressSpace());

		try
		{
			disassembler.disassembleARM(address.getAddress(), opcode, symbolCallback, disassembly, coreVersion, vfpNeonVersion);
		}
		finally
		{
			// Releasing the callback in finally frees it even when disassembleARM throws.
			symbolCallback.delete();
		}

		// Returns the caller's own array, so the bytes reported for the instruction are exactly
		// the bytes that were decoded.
		return memory;
	}

	@Override
	public byte[] disassemble(IExecutionContext execContext, IAddress address, IDisassemblyDataProvider dataProvider,
			StringBuilder disassembly)
	{
		try
		{
			// always 4 bytes
			byte[] memory = dataProvider.readCode32(address);
			// this is an ARM instruction set disassembler so always read from
			// data memory
			return disassemble(execContext, address, this.connection.getDataMemoryAccess(), memory,
					disassembly);
		}
		catch (DebugException e)
		{
			// A failed read yields null rather than an exception, so callers must treat null as no
			// instruction at this address.
			return null;
		}
	}

	@Override
	public List<IInstructionSetDisassembler.InstDisasInfo> disassembleBackwards(IExecutionContext execContext, ICodeMemoryAccess codeMemoryAccess,
			IMemoryAccess dataMemoryAccess, IAddress previousAddress, ISymbolResolver symbolResolver,
			ByteOrder byteOrder, int size, boolean useImageIfAvailable) throws DebugException
	{
		StringBuilder disassembly = new StringBuilder();
		// previousAddress is the address just after the wanted instruction, so stepping back 4
		// bytes lands on its start; for example 0x8004 becomes 0x8000.
		previousAddress = previousAddress.addOffset(-4);
		byte[] memory = codeMemoryAccess.readMemory(execContext, previousAddress, 4, size, useImageIfAvailable);

		// May swap the buffer in place according to byteOrder, which must happen before the bytes
		// are packed into an opcode.
		ARMDisassembler.byteSwapIfNecessary(this.connection, execContext, byteOrder, memory);

		memory = disassemble(execContext, previousAddress, dataMemoryAccess, memory, disassembly);

		// ARM instructions are a fixed 4 bytes wide, so exactly one entry is returned, tagged with
		// the stepped-back address.
		return Collections.singletonList(new IInstructionSetDisassembler.InstDisasInfo(previousAddress, memory, disassembly.toString()));
	}
}
