/*
 * Builds disassembly annotations and register-usage sets for one ARM instruction set. The
 * disassembly library calls the inner callback for each operand. For branch targets the callback
 * names the covering symbol through the enclosing instance's resolver. For PC-relative loads it
 * reads target memory through the memory access it was given. getRegistersUsed decodes an
 * instruction and maps its core-register mask onto registers in the connection's register context.
 * The resolver, decoder and generic disassembler are fixed at construction and shared by every
 * callback made from the same instance.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.engine.symbols.CodeObjectSymbolResolver;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSetDisassembler;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.disasm.arm.Disassembler;
import com.belbelio.debug.disasslib.swig.DisasslibCallbackBase;
import com.belbelio.debug.disasslib.swig.InstructionType;
import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.InstructionDecoder;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.HexNumberHelper;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseARMInstSetDisassembler implements IInstructionSetDisassembler
{
	/**
	 * Supplies symbol names for branch targets and memory values for PC-relative
	 * accesses to the disassembly library.
	 */
	public class DisasslibCallback extends DisasslibCallbackBase
	{
		public final IAddressSpace addressSpace;
		public final IExecutionContext execContext;
		private final IMemoryAccess memAccess;

		public DisasslibCallback(IExecutionContext ec, IMemoryAccess ma, IAddressSpace _addressSpace)
		{
			this.execContext = ec;
			this.memAccess = ma;
			this.addressSpace = _addressSpace;
		}

		/**
		 * Returns annotation text for one operand, or null when nothing can be added. That happens
		 * when the address space or execution context is null, when the type is not handled, when
		 * no symbol or symbol address is found for a branch target, or when an exception other
		 * than a caught DebugException occurs.
		 */
		public String callback(InstructionType type, int value, long address, int access_size)
		{
			String result = null;
			if (addressSpace != null && execContext != null)
			{
				try
				{
					switch (type)
					{
						case D_BORBL:
							StringBuilder buffer = new StringBuilder();
							IAddress addr = addressSpace.createAddress(address);
							// Relies on the enclosing instance's resolver, so a callback can only
							// be created through a BaseARMInstSetDisassembler.
							IAddressRangeSymbol symbol = resolver.resolveSymbol(addr, false);
							if (symbol == null)
							{
								return result;
							}
							IAddress symbolAddress = SymbolUtil.getAddress(symbol, null);
							if (symbolAddress == null)
							{
								return result;
							}
							// Example: a target 0x8010 in symbol main starting at 0x8000 gives
							// "main+16 ; " followed by the hex target, with the offset in decimal.
							// An exact match leaves out the "+offset" part.
							long symbolOffset = addr.offsetFrom(symbolAddress);
							buffer.append(symbol.getName());
							if (symbolOffset != 0)
							{
								buffer.append("+");
								buffer.append(symbolOffset);
							}
							buffer.append(" ; ");
							buffer.append(HexNumberHelper.longToHexString(address));
							result = buffer.toString();
							break;
						case D_LOADPCREL:
						case D_STOREPCREL:
							buffer = new StringBuilder();
							buffer.append("[pc,#");
							// A negative offset keeps its sign inside the brackets, so -8 gives
							// "[pc,#-8]". After this step value is non-negative, which the
							// boundary check below uses.
							if (value < 0)
							{
								value = -value;
								buffer.append("-");
								buffer.append(value);
							}
							else
							{
								buffer.append(value);
							}
							buffer.append("]");
							// Stores and zero-size accesses get only the bracketed operand. Other
							// loads also show the target address and, if it can be read, its
							// contents.
							if ((type == InstructionType.D_STOREPCREL) || (access_size == 0))
							{
								result = buffer.toString();
							}
							else
							{
								try
								{
									addr = addressSpace.createAddress(address);
									buffer.append(" ; [");
									buffer.append(HexNumberHelper.longToHexString(addr.getAddress() & ~0L, 1));
									buffer.append("]");
									boolean readValue = true;
									// When the generic disassembler asks for it, memory is read
									// only if addr is at or above the 1 KB-aligned base of address
									// plus value. Example: address 0x1010 and value 8 give base
									// 0x1000, so the read goes ahead.
									if (genericDisassembler.dontOverLap1kBoundry())
									{
										long boundary = (address - (-value));
										boundary &= ~(1024 - 1);
										IAddress boundaryAddress = addr.getAddressSpace().createAddress(boundary);
										readValue = (addr.offsetFrom(boundaryAddress) >= 0);
									}

									if (readValue)
									{
										long val = 0;
										// Sizes other than 1, 2, 4 or 8 append nothing after the
										// address. One- and two-byte reads are masked to their
										// width before formatting.
										switch (access_size)
										{
											case 1:
												buffer.append(" = ");
												val = this.memAccess.readMemory8(execContext, addr);
												buffer.append(HexNumberHelper.longToHexString(val & 0xFF, 1));
												break;
											case 2:
												buffer.append(" = ");
												val = this.memAccess.readMemory16(execContext, addr);
												buffer.append(HexNumberHelper.longToHexString(val & 0xFFFF, 1));
												break;
											case 4:
												buffer.append(" = ");
												val = this.memAccess.readMemory32(execContext, addr);
												buffer.append(HexNumberHelper.longToHexString(val & ~0L, 1));
												break;
											case 8:
												buffer.append(" = ");
												val = this.memAccess.readMemory64(execContext, addr);
												buffer.append(HexNumberHelper.longToHexString(val & ~0L, 1));
												break;
											default:
												break;
										}
									}
									result = buffer.toString();
								}
								catch (DebugException e)
								{
									// memory can't be read, so return what has been built so far
									result = buffer.toString();
								}
							}
							break;
						default:
							break;
					}
				}
				catch (Exception e)
				{
					// Just ignore
				}
			}
			return result;
		}
	}

	protected final IConnection connection;
	private final IInstructionSet instSet;
	/**
	 * Asked by callbacks whether the 1 KB boundary check applies.
	 */
	protected final ARMDisassembler genericDisassembler;
	/**
	 * Built from the connection in the constructor and used by callbacks to name branch targets.
	 */
	private final CodeObjectSymbolResolver resolver;
	protected final InstructionDecoder decoder;
	protected final Disassembler disassembler;

	protected BaseARMInstSetDisassembler(IConnection connection, ARMDisassembler disas,
		Disassembler disassembler, InstructionDecoder decoder, IInstructionSet instSet)
	{
		this.connection = connection;
		this.genericDisassembler = disas;
		this.decoder = decoder;
		this.disassembler = disassembler;
		this.instSet = instSet;
		this.resolver = new CodeObjectSymbolResolver(connection);
	}
	
	public IInstructionSet getInstructionSet()
	{
		return instSet;
	}

	/**
	 * Only bits 0 to 15 of the decoder's core-register mask are checked, with bit i standing for
	 * Ri. Example: mask 0x8003 yields R0, R1 and R15, if the register context finds them.
	 * Registers the context cannot find are left out, and a zero mask gives an empty set.
	 */
	@Override
	public Set<IRegister> getRegistersUsed(byte[] encodedInstruction, IArchitecture architecture,
		IExecutionContext execContext) throws DebugException
	{
		// TODO We need to fix this so it cannot just return the core registers used but
		// also takes into account FPU and MEDIA registers.
		long inst = ByteManipulator.intFromBytes(encodedInstruction);
		Instruction instruction = decoder.decode(inst, architecture, this.instSet);
		long registersMask = instruction.getCoreRegistersUsed();
		Set<IRegister> registers = new HashSet<IRegister>();
		IRegisterContext registerContext = this.connection.getRegisterContext(execContext);
		// Use the core register bit mask to work out
		// what registers are referenced in this instruction
		for (int i = 0; i < 16; i++)
		{
			if ((registersMask & (1L << i)) != 0)
			{
				IRegisterName regName = ARMRegisterNames.fromString(("R" + i));
				IRegister register = registerContext.findRegister(regName);
				if (register != null)
				{
					registers.add(register);
				}
			}
		}
		return registers;
	}

}
