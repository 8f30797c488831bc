/*
 * Disassembles one 32-bit A64 instruction word at a time by passing it to the shared ARM
 * disassembler along with a SymbolCallback. The callback labels branch targets with symbol names
 * and labels PC-relative loads with their address and the value loaded. The forward, buffer and
 * backward entry points all funnel into the private disassemble method, which creates the callback
 * for each call and frees it afterwards. getRegistersUsed separately decodes an instruction and
 * maps the decoder's register bitmasks onto this target's register context. The callback reads
 * through the outer instance's resolver and generic disassembler, so it must be created from an
 * instance.
 */
package com.belbelio.debug.core.targetabstraction.oban.disas;

import com.belbelio.debug.core.engine.symbols.CodeObjectSymbolResolver;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDataProvider;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSetDisassembler;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.GenericDisassembler;
import com.belbelio.debug.core.targetabstraction.arm.ARMDisassembler;
import com.belbelio.debug.disasm.arm.Disassembler;
import com.belbelio.debug.disasslib.swig.DisasslibCallbackBase;
import com.belbelio.debug.disasslib.swig.InstructionType;
import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.InstructionDecoder;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.HexNumberHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Oban instruction set disassembler.
 */
public class ObanInstDisassembler implements IInstructionSetDisassembler
{
	private final IConnection connection;
	private final Disassembler disassembler;
	private final GenericDisassembler genericDisassembler;
	private final InstructionDecoder decoder;
	/**
	 * Built once from the connection; SymbolCallback uses it to name branch targets.
	 */
	private final CodeObjectSymbolResolver resolver;

	/**
	 * Constructs an instruction set disassembly wrapper.
	 * 
	 * @param connection
	 *        the connection
	 * @param disassembler
	 *        the instruction set agnostic disassembler
	 * @param genericDisassembler
	 *        the generic disassembler
	 * @param decoder
	 *        the instruction decoder
	 */
	public ObanInstDisassembler(IConnection connection, Disassembler disassembler, GenericDisassembler genericDisassembler,
				InstructionDecoder decoder)
	{
		this.connection = connection;
		this.disassembler = disassembler;
		this.decoder = decoder;
		this.genericDisassembler = genericDisassembler;

		this.resolver = new CodeObjectSymbolResolver(connection);
	}

	@Override
	public IInstructionSet getInstructionSet()
	{
		return ARMInstructionSets.A64;
	}

	@Override
	public byte[] disassembleBackwardsFromBuffer(IExecutionContext execContext, IAddress address, byte[] buffer, StringBuilder out)
				throws DebugException
	{
		// The buffer already holds the instruction bytes, so nothing is read for the opcode
		// itself; only the symbol and PC-relative labels may touch memory, through the
		// connection's data access.
		return disassemble(execContext, address, connection.getDataMemoryAccess(), buffer, out);
	}

	private byte[] disassemble(IExecutionContext execContext, IAddress address, IMemoryAccess dataMemAccess, byte[] buffer,
				StringBuilder out) throws DebugException
	{
		// Only the instruction word formed from the buffer's bytes is decoded; the buffer itself
		// is returned unchanged so callers keep the raw opcode.
		int instr = ByteManipulator.intFromBytes(buffer);

		SymbolCallback callback = new SymbolCallback(execContext, dataMemAccess, address.getAddressSpace());

		try
		{
			// Decodes as ARMv8-A 64-bit with FP/NEON enabled and writes the text into out; the
			// callback is consulted for operands that need target knowledge.
			disassembler.disassembleAArch64(address.getAddress(), instr, callback, out,
						com.belbelio.debug.disasslib.swig.Architecture.CoreVersion.core_v8A_64,
						com.belbelio.debug.disasslib.swig.Architecture.VFPNEONVersion.vfpneon_v8A_fp_neon);
		}
		finally
		{
			// The callback extends a SWIG base class, so its native peer is released explicitly,
			// and in finally so it is freed even when disassembly throws.
			callback.delete();
		}

		return buffer;
	}

	@Override
	public byte[] disassemble(IExecutionContext execContext, IAddress address, IDisassemblyDataProvider dataProvider, StringBuilder out)
				throws DebugException
	{
		// Read opcode
		byte[] data = dataProvider.readCode32(address);

		// Forward disassembly labels operands through the connection's data memory rather than a
		// caller-supplied accessor.
		return disassemble(execContext, address, connection.getDataMemoryAccess(), data, out);
	}

	@Override
	public List<InstDisasInfo> disassembleBackwards(IExecutionContext executionContext, ICodeMemoryAccess codeMemoryAccess,
				IMemoryAccess memoryAccess, IAddress address, ISymbolResolver symbolResolver, ByteOrder byteOrder,
				int numberOpcodes, boolean useImage) throws DebugException
	{

		StringBuilder out = new StringBuilder();
		// Steps back one instruction; A64 encodings are a fixed 4 bytes wide, so the previous
		// instruction starts exactly 4 bytes earlier.
		address = address.addOffset(-4);

		byte[] buffer = codeMemoryAccess.readMemory(executionContext, address, 4, numberOpcodes, useImage);
		//byte order of bytes read may be reversed depending on the current byte order in the target
		ARMDisassembler.byteSwapIfNecessary(connection, executionContext, byteOrder, buffer);

		// Only one entry is produced, whatever numberOpcodes asks for; it holds the stepped-back
		// address, the bytes read and the text.
		buffer = disassemble(executionContext, address, memoryAccess, buffer, out);
		return Collections.singletonList(new InstDisasInfo(address, buffer, out.toString()));
	}

	/**
	 * Register extractor support for ARM64 registers.
	 */
	private static final IRegisterName[]	CORE_REG_MAP		= new IRegisterName[] { ObanRegisterNames.X0, ObanRegisterNames.X1,
				ObanRegisterNames.X2, ObanRegisterNames.X3, ObanRegisterNames.X4, ObanRegisterNames.X5, ObanRegisterNames.X6,
				ObanRegisterNames.X7, ObanRegisterNames.X8, ObanRegisterNames.X9, ObanRegisterNames.X10, ObanRegisterNames.X11,
				ObanRegisterNames.X12, ObanRegisterNames.X13, ObanRegisterNames.X14, ObanRegisterNames.X15,
				ObanRegisterNames.X16, ObanRegisterNames.X17, ObanRegisterNames.X18, ObanRegisterNames.X19,
				ObanRegisterNames.X20, ObanRegisterNames.X21, ObanRegisterNames.X22, ObanRegisterNames.X23,
				ObanRegisterNames.X24, ObanRegisterNames.X25, ObanRegisterNames.X26, ObanRegisterNames.X27,
				ObanRegisterNames.X28, ObanRegisterNames.X29, ObanRegisterNames.X30, ObanRegisterNames.XZR };
	/**
	 * Bit i of the decoder's special-register mask selects entry i here: bit 0 is SP, bit 1 X30,
	 * bit 2 PC and bit 3 XZR. CORE_REG_MAP works the same way, with X0 at bit 0 through XZR at bit
	 * 31.
	 */
	private static final IRegisterName[]	SPECIAL_REG_MAP		= new IRegisterName[] { ObanRegisterNames.SP,
				ObanRegisterNames.X30, ObanRegisterNames.PC, ObanRegisterNames.XZR };

	@Override
	public Set<IRegister> getRegistersUsed(byte[] encodedInstruction, IArchitecture architecture, IExecutionContext execContext)
				throws DebugException
	{
		long inst = ByteManipulator.intFromBytes(encodedInstruction);
		Instruction decode = decoder.decode(inst, architecture, ARMInstructionSets.A64);
		// Walks the mask from its lowest bit, so 0b101 adds X0 and X2; the loop stops once no set
		// bits remain, and bits past the map's entries are ignored.
		long coreRegsUsed = decode.getCoreRegistersUsed();
		int index = 0;
		IRegisterContext registerContext = connection.getRegisterContext(execContext);
		Set<IRegister> result = new HashSet<>();
		while (index < CORE_REG_MAP.length && coreRegsUsed != 0)
		{
			if ((coreRegsUsed & 0x1) != 0)
				result.add(registerContext.findRegister(CORE_REG_MAP[index]));
			coreRegsUsed >>>= 1;
			index++;
		}
		long specialRegsUsed = decode.getSpecialRegistersUsed();
		index = 0;
		while (index < SPECIAL_REG_MAP.length && specialRegsUsed != 0)
		{
			if ((specialRegsUsed & 0x1) != 0)
				result.add(registerContext.findRegister(SPECIAL_REG_MAP[index]));
			specialRegsUsed >>>= 1;
			index++;
		}

		return result;
	}

	/**
	 * Symbol lookup callback.
	 */
	protected class /* swig */SymbolCallback extends DisasslibCallbackBase
	{
		/**
		 * Captured per disassembly call from the caller's context, memory accessor and address
		 * space.
		 */
		public final IAddressSpace	addressSpace;
		public final IExecutionContext	execContext;
		public final IMemoryAccess	memAccess;

		private SymbolCallback(IExecutionContext execContext, IMemoryAccess memAccess, IAddressSpace addressSpace)
		{
			this.execContext = execContext;
			this.memAccess = memAccess;
			this.addressSpace = addressSpace;
		}

		@Override
		public String callback(InstructionType type, int offset, long address, int width)
		{
			// Returning null supplies no text; null is also the result for unhandled instruction
			// types and after any exception.
			if ((addressSpace == null) || (execContext == null))
				return null;

			try
			{
				StringBuilder buffer;
				switch (type)
				{
				// For a branch target, writes the enclosing symbol's name, a decimal offset when
				// non-zero, then the target in hex; a target 8 bytes into foo gives foo+8 ;
				// followed by the hex address. No symbol or no symbol address means no label.
				case D_BORBL:
					buffer = new StringBuilder();
					IAddress addr = addressSpace.createAddress(address);
					IAddressRangeSymbol symbol = resolver.resolveSymbol(addr, false);
					if (symbol == null)
						return null;
					IAddress symbolAddress = SymbolUtil.getAddress(symbol, null);
					if (symbolAddress == null)
						return null;
					long symbolOffset = addr.offsetFrom(symbolAddress);

					buffer.append(symbol.getName());
					if (symbolOffset != 0)
					{
						buffer.append("+");
						buffer.append(symbolOffset);
					}
					buffer.append(" ; ");
					buffer.append(HexNumberHelper.longToHexString(address));
					return buffer.toString();
				case D_LOADPCREL:
				case D_STOREPCREL:
					buffer = new StringBuilder();
					buffer.append("[pc,#");
					// Writes the signed offset, as [pc,#-16] for -16 or [pc,#16] for 16; from here
					// on, offset holds the magnitude.
					if (offset < 0)
					{
						offset = -offset;
						buffer.append("-");
						buffer.append(offset);
					}
					else
						buffer.append(offset);
					buffer.append("]");

					// Stores and loads of unknown width stop at the operand text, so target memory
					// is read only for loads.
					if (type == InstructionType.D_STOREPCREL || width == 0)
					{
						return buffer.toString();
					}
					try
					{
						addr = addressSpace.createAddress(address);
						buffer.append(" ; [");
						buffer.append(HexNumberHelper.longToHexString(addr.getAddress(), 1));
						buffer.append("]");
						boolean readValue = true;
						// When the generic disassembler requests it, the value is not read if the
						// target lies below the 1 KiB-aligned base of address plus the offset
						// magnitude. Address 0x13F0 with offset 0x20 gives base 0x1400, so it is
						// not read; 0x1010 gives base 0x1000 and is read.
						if (genericDisassembler.dontOverLap1kBoundry())
						{
							long boundary = address - -offset;
							boundary = boundary & ~0x3ffL;
							IAddress boundaryAddress = addressSpace.createAddress(boundary);
							readValue = (addr.offsetFrom(boundaryAddress) >= 0);
						}
						if (readValue)
						{
							// Narrow reads are masked after being widened to long, so a value with
							// its top bit set prints as unsigned rather than sign-extended; widths
							// other than 1, 2, 4 or 8 show no value.
							switch (width)
							{
							case 1:
								buffer.append(" = ");
								long load = memAccess.readMemory8(execContext, addr);
								load = load & 0xff;
								buffer.append(HexNumberHelper.longToHexString(load,1));
								break;
							case 2:
								buffer.append(" = ");
								load = memAccess.readMemory16(execContext, addr);
								load = load & 0xffff;
								buffer.append(HexNumberHelper.longToHexString(load,1));
								break;
							case 4:
								buffer.append(" = ");
								load = memAccess.readMemory32(execContext, addr);
								load = load & 0xffffffffL;
								buffer.append(HexNumberHelper.longToHexString(load,1));
								break;
							case 8:
								buffer.append(" = ");
								load = memAccess.readMemory64(execContext, addr);
								buffer.append(HexNumberHelper.longToHexString(load,1));
								break;
							default:
								break;
							}
						}
					}
					catch (DebugException e)
					{
						// A failed read keeps the address label and drops only the value.
						return buffer.toString();
					}
					return buffer.toString();
				default:
					break;
				}
			}
			catch (Exception e)
			{
				// Exceptions from lookups or reads are swallowed here, so they do not propagate
				// out of the callback.
				return null;
			}

			return null;
		}
	}
}
