package com.belbelio.debug.core.targetabstraction.arm.stack;

import com.belbelio.debug.core.engine.stack.StackFrame;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.InstructionSetThumb;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.elf.dwarf.ARMDwarfReturnAddressExpression;
import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.InstructionDecoder;
import com.belbelio.debug.icodec.swig.GenericDpImmOperation;
import com.belbelio.debug.icodec.swig.GenericInstruction;
import com.belbelio.debug.icodec.swig.GenericInstructionMajorOpcode;
import com.belbelio.debug.icodec.swig.GenericLoadStoreMultipleMode;
import com.belbelio.debug.icodec.swig.GenericLoadStoreMultipleOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Analyse the prologue of a function to determine the stack frame information.
 */
public class ARMStackFrameDecoder implements IStackFrameDecoder
{
	/**
	 * Register numbers as the decoder reports them in rd() and rn(); R13 is the stack pointer.
	 */
	private static final long R7 = 7;
	private static final long R11 = 11;
	private static final long R13 = 13;
	
	private final ITargetAbstraction targetAbstraction;

	private InstructionDecoder decoder;

	// Map armdecoder ID to an IRegisterName
	private static final Map<Integer, IRegisterName> idToName = createIdMap();

	/**
	 * Keys 0 to 15 are bit positions in a store-multiple register list, mapped to R0 to R15.
	 */
	private static Map<Integer, IRegisterName> createIdMap()
	{
		Map<Integer, IRegisterName> idToName = new HashMap<>();

		idToName.put(0, ARMRegisterNames.R0);
		idToName.put(1, ARMRegisterNames.R1);
		idToName.put(2, ARMRegisterNames.R2);
		idToName.put(3, ARMRegisterNames.R3);
		idToName.put(4, ARMRegisterNames.R4);
		idToName.put(5, ARMRegisterNames.R5);
		idToName.put(6, ARMRegisterNames.R6);
		idToName.put(7, ARMRegisterNames.R7);
		idToName.put(8, ARMRegisterNames.R8);
		idToName.put(9, ARMRegisterNames.R9);
		idToName.put(10, ARMRegisterNames.R10);
		idToName.put(11, ARMRegisterNames.R11);
		idToName.put(12, ARMRegisterNames.R12);
		idToName.put(13, ARMRegisterNames.R13);
		idToName.put(14, ARMRegisterNames.R14);
		idToName.put(15, ARMRegisterNames.R15);

		return idToName;
	}

	public ARMStackFrameDecoder(ITargetAbstraction targetAbstraction) throws DebugException
	{
		this.targetAbstraction = targetAbstraction;

		decoder = InstructionDecoder.getInstance();
	}

	/**
	 * Builds the caller's frame by scanning the prologue from the function start. Returns null
	 * when there is no function symbol or address range, when the first prologue instruction is
	 * not recognised, or when the resulting call frame address is below the previous frame's.
	 */
	@Override
	public IStackFrame getFrame(IStackFrame previousStackFrame) throws DebugException
	{
		// Extract the current-function symbol for the previous frame.
		ISymbolTable symbolTable = previousStackFrame.getSymbolContext().getSymbolTable();

		IAddress executionAddress = previousStackFrame.getProgramAddress();

		IAddressRangeScopeSymbol mostLocalScopeSymbol = symbolTable.getMostLocalScopeSymbol(executionAddress,
				SymbolFilterFactory.ALL_FUNCTION_TYPES_FILTER);

		// Ensure that we have location information with which to analyse the prologue of the
		// function
		if (mostLocalScopeSymbol == null)
		{
			return null;
		}

		IAddressRangeScopeSymbol functionSymbol = ((IScopeSymbol) mostLocalScopeSymbol).asAddressRangeScopeSymbol();
		List<IAddressRange> ranges = functionSymbol.getRanges();
		if (ranges.isEmpty())
		{
			return null;
		}
		// Only the first range's start is taken as the function entry.
		IAddress startAddress = ranges.get(0).getStart();
		IAddress endAddress = executionAddress;

		// The function start looks like this:
		// - push {...} ... register list includes registers that have been clobbered
		// - add r7, sp, <immediate> ... optionally set r7 (aka fp) to one of the stacked values
		// - sub sp, sp, <immediate> ... optionally store more stuff on the stack
		//

		// Our goal is to find a ARMReturnAddressExpression, which can execute a register rule which
		// will determine where we were called from.
		//

		IExecutionContext execContext = previousStackFrame.getExecutionContext();
		IConnection connection = previousStackFrame.getSymbolContext().getConnection();
		ICodeMemoryAccess memoryAccess = connection.getCodeMemoryAccess();

		// So we start by copying the previous frame and determining the path to the return address
		// register.
		StackFrame stackFrame = new StackFrame(previousStackFrame);
		// Default rules go in first so the prologue scan only overrides the registers it finds
		// stored; the returned rules object is the frame's own, so it is not kept.
		createDefaultRegisterRules(stackFrame);

		// Default cfa is a fixed offset from r13
		long cfaOffset = 0;
		// Bytes stored below the call frame address so far; equals cfaOffset while the CFA is r13
		long spOffset = 0;
		// cfaRegister and cfaRegisterID must always change together; the add and sub checks
		// compare against the ID.
		IRegister cfaRegister = previousStackFrame.findRegister(ARMRegisterNames.R13);
		long cfaRegisterID = R13;

		// Walk through the instructions in the prologue, tracking the call frame address and where
		// the pushed registers are stored.
		// The sequence ends when execution arrives at endAddress, or when there is an instruction
		// that we do not recognise
		IAddress address = startAddress;
		boolean prologueInstructionRecognised = false;
		// If execution is at the start of the function no prologue instruction has run yet, so
		// pretend that we recognised an instruction so that this will not be a failure case
		if (address.compareTo(endAddress) == 0)
		{
			prologueInstructionRecognised = true;
		}
		// Stops before endAddress because the instruction at the execution address has not run
		// yet.
		while (address.compareTo(endAddress) < 0)
		{
			// Reinitalised for every instruction
			boolean instructionRecognized = false;
			
			// Determine instructionset ARM,Thumb...
			IInstructionSet instructionSet = targetAbstraction.determineInstructionSet(execContext, address, true);
			
			long opcode = 0;
			long frameRegisterID = -1;
			ARMRegisterNames frameRegisterName = null;
			if (instructionSet instanceof InstructionSetThumb)
			{
				// Two halfwords are combined with the first in the high bits, e.g. 0x1234 and
				// 0x5678 give 0x12345678; for a 16-bit instruction the decoder's size says how far
				// to advance.
				opcode = memoryAccess.readMemory16(execContext, address) << 16
						| memoryAccess.readMemory16(execContext, address.addOffset(2));
				// If a Frame is found, then the frameRegisterID needs to be set accordingly
				frameRegisterID = R7;
				frameRegisterName = ARMRegisterNames.R7;
			}
			else
			{
				opcode = memoryAccess.readMemory32(execContext, address);
				// If a Frame is found, then the frameRegisterID needs to be set accordingly
				frameRegisterID = R11;
				frameRegisterName = ARMRegisterNames.R11;
			}

			// Always decoded as ARMv7-A, whatever the target's architecture.
			Instruction decodedInstruction = decoder.decode(opcode, ARMArchitectures.ARM_V7A, instructionSet);
			GenericInstruction instruction = decodedInstruction.getInstruction();
			
			GenericInstructionMajorOpcode majorOpCode = instruction.majorOpcode();

			if (majorOpCode == GenericInstructionMajorOpcode.gimop_ldmstm)
			{
				GenericLoadStoreMultipleOperation minorOpcode = GenericLoadStoreMultipleOperation.swigToEnum(instruction
						.minorOpcode());
				if (minorOpcode == GenericLoadStoreMultipleOperation.giop_stm)
				{
					GenericLoadStoreMultipleMode mode = instruction.loadStoreMultipleMode();
					// Only a decrement-before store with writeback, that is a push, is recognised.
					if (mode == GenericLoadStoreMultipleMode.gilsm_db_w)
					{
						// Get the registers that are being stored
						long regBits = instruction.loadStoreMultipleReglist();
						
						// Go through each register to find their offsets
						for (int regId = 15; regId >= 0; regId--)
						{
							if ((regBits & (1 << regId)) != 0)
							{
								// increase offset
								spOffset += 4;
								if (cfaRegisterID == R13)
								{
									cfaOffset += 4;
								}
								IRegister baseRegister = getBaseRegister(connection, execContext, idToName.get(Integer.valueOf(regId)));
								stackFrame.getStackFrameRegisterRules().setCFAOffsetRegister(baseRegister, stackFrame,
										-spOffset);
							}
						}
						instructionRecognized = true;
					}
				}
			}
			else if (majorOpCode == GenericInstructionMajorOpcode.gimop_dp_imm)
			{
				GenericDpImmOperation minorOpcode = GenericDpImmOperation.swigToEnum(instruction.minorOpcode());
				
				if (minorOpcode == GenericDpImmOperation.giop_add_imm)
				{
					// Only matches while rn is the current CFA register. E.g. after push {r4, r7,
					// lr} (offset 12), add r7, sp, #4 gives CFA = r7 + 8.
					if (instruction.rd() == frameRegisterID && instruction.rn() == cfaRegisterID)
					{
						// instruction adds to frame register: change frame register
						// e.g. add r11, sp, #4
						cfaRegister = previousStackFrame.findRegister(frameRegisterName);
						cfaRegisterID = frameRegisterID;
						cfaOffset -= instruction.immediate();
						instructionRecognized = true;
					}
				}
				else if (minorOpcode == GenericDpImmOperation.giop_sub_imm)
				{
					// Once the CFA has moved to the frame register, sub sp, sp no longer matches
					// and ends the walk; the CFA rule stays valid since it is based on the frame
					// register.
					if (instruction.rd() == cfaRegisterID && instruction.rn() == cfaRegisterID)
					{
						// instruction allocates stack: increase offset
						// e.g. sub sp, #4
						cfaOffset += instruction.immediate();
						spOffset += instruction.immediate();
						instructionRecognized = true;
					}
				}
			}
			
			if (instructionRecognized)
			{
				// Advancing by the decoded size handles 16-bit and 32-bit Thumb instructions
				// alike.
				address = address.addOffset(decodedInstruction.getSize());
				prologueInstructionRecognised = true;
			}
			else
			{
				// The first unrecognised instruction ends the scan; anything after it is ignored.
				break;
			}
		}

		if (!prologueInstructionRecognised)
		{
			return null;
		}

		
		// Replaces the DWARF return-address expression set in createDefaultRegisterRules with one
		// that clears bit 0 of the r14 value.
		IStackExpression returnExpression = new ARMReturnAddressExpression(stackFrame.getPreviousStackFrame(),
				stackFrame.getStackFrameRegisterRules(), getBaseRegister(connection, execContext, ARMRegisterNames.R14));
		stackFrame.getStackFrameRegisterRules().setReturnAddressExpression(returnExpression);

		// The caller's call frame address must not be below the previous frame's call frame address
		stackFrame.getStackFrameRegisterRules().setCallFrameAddress(cfaRegister, cfaOffset);

		// A null previous CFA skips the check.
		IAddress callFrameAddress = stackFrame.getCallFrameAddress();
		IAddress previousCallFrameAddress = previousStackFrame.getCallFrameAddress();
		if (previousCallFrameAddress != null && callFrameAddress.compareTo(previousCallFrameAddress) < 0)
		{
			return null;
		}

		return stackFrame;
	}

	/**
	 * Defaults describe a frame with no prologue: r0 to r3 are undefined, r4 to r12 and r14 keep
	 * the previous frame's values, r13 is the CFA, and the CFA is r13 + 0.
	 */
	private IStackFrameRegisterRules createDefaultRegisterRules(IStackFrame stackFrame)
			throws RegisterNotFoundException, FeatureNotSupportedException, DebugException
	{
		IStackFrame previousStackFrame = stackFrame.getPreviousStackFrame();
		IExecutionContext execContext = previousStackFrame.getExecutionContext();
		IConnection connection = previousStackFrame.getSymbolContext().getConnection();
		IStackFrameRegisterRules registerRules = stackFrame.getStackFrameRegisterRules();

		registerRules.setUndefinedRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R0));
		registerRules.setUndefinedRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R1));
		registerRules.setUndefinedRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R2));
		registerRules.setUndefinedRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R3));
		registerRules.setSameValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R4),
				previousStackFrame);
		registerRules.setSameValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R5),
				previousStackFrame);
		registerRules.setSameValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R6),
				previousStackFrame);
		registerRules.setSameValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R7),
				previousStackFrame);
		registerRules.setSameValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R8),
				previousStackFrame);
		registerRules.setSameValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R9),
				previousStackFrame);
		registerRules.setSameValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R10),
				previousStackFrame);
		registerRules.setSameValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R11),
				previousStackFrame);
		registerRules.setSameValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R12),
				previousStackFrame);
		registerRules.setCFAOffsetValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R13),
				previousStackFrame, 0);
		registerRules.setSameValueRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R14),
				previousStackFrame);
		registerRules.setExecutionAddressRegister(getBaseRegister(connection, execContext, ARMRegisterNames.R15),
				previousStackFrame);
		registerRules.setCallFrameAddress(getBaseRegister(connection, execContext, ARMRegisterNames.R13), 0);

		IStackExpression expression = new ARMDwarfReturnAddressExpression(previousStackFrame, registerRules,
				getBaseRegister(connection, execContext, ARMRegisterNames.R14));
		registerRules.setReturnAddressExpression(expression);

		return registerRules;
	}

	/**
	 * Resolves through the canonical name to the register in the connection's live register
	 * context, not a frame's copy.
	 */
	private IRegister getBaseRegister(IConnection connection, IExecutionContext execContext, IRegisterName registerName)
			throws RegisterNotFoundException, FeatureNotSupportedException, DebugException
	{
		IRegisterName cannonicalName = ARMRegisterNames.fromString(registerName.getCanonicalName());

		return connection.getRegisterContext(execContext).findRegister(cannonicalName);
	}

}
