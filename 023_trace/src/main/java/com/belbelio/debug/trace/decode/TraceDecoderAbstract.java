package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IETMv4TraceSource;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.events.trace.TraceReader;
import com.belbelio.debug.trace.decode.exceptions.TraceCorruptedException;
import com.belbelio.debug.trace.decode.exceptions.TraceErrorCode;
import com.belbelio.util.GrayCode;

/**
 * Base class of the instruction trace decoders. It holds the reader, the program-flow state
 * (current instruction, instruction set, security and hypervisor state) and the packet handling
 * that several trace formats share: A-Sync search, timestamps, context IDs, VMIDs, triggers and
 * cycle counts. Records go to the collector of the running decodeTrace call, and to the idle
 * collector at any other time.
 */
public abstract class TraceDecoderAbstract
{
	protected final TraceCallbacks mCallbacks;
	protected final IARMCoreTraceSource mTraceSource;
	private final ITraceCollector mIdleCollector;
	private ITraceCollector mCollector;

	protected TraceReader mIn;

	protected InstructionRecord mCurrentInstruction;
	protected InstructionSet mInstructionSet = InstructionSet.UNKNOWN;
	protected InstructionSet mLastInstructionSet = InstructionSet.UNKNOWN;
	protected TraceInstructionRecord mTraceRecord = new TraceInstructionRecord();
	protected boolean mNonSecure;
	protected boolean mHypervisorMode;
	protected int mBranchAddress;

	/**
	 * Stands for instructions that are not profiled or whose address is not known, such as debug
	 * state or what follows an unknown instruction. Executing it leads back to itself.
	 */
	protected final InstructionRecord mNonprofiled;

	protected final boolean mCycleAccurate;
	protected final int mMajorVersion;
	protected final int mMinorVersion;
	protected final boolean mContextIDsEnabled;
	protected final boolean mCortexM;
	protected boolean mThumb2;

	protected long mContextID;
	protected int mVMID;
	protected long mRawTimestamp;
	protected long mBinaryTimestamp;
	protected boolean mFullTimestampRecieved;
	protected boolean mFirstTimestampRecieved;

	public TraceDecoderAbstract(TraceCallbacks callbacks, ITraceCollector idleCollector, IARMCoreTraceSource traceSource, IArchitecture architecture)
	{
		mCallbacks = callbacks;
		mIdleCollector = idleCollector;
		mCollector = idleCollector;
		mTraceSource = traceSource;
		mCycleAccurate = traceSource.isCycleAccurate();
		mMajorVersion = traceSource.getMajorVersion();
		mMinorVersion = traceSource.getMinorVersion();
		mContextIDsEnabled = traceSource.contextIDsEnabled();
		mCortexM = (architecture == ARMArchitectures.ARM_V7M) || (architecture == ARMArchitectures.ARM_V6M);

		mNonprofiled = new InstructionRecord(UXUnknownAddress.getAddress(ARMAddressSpaces.UNKNOWN), TraceOpCode.UNKNOWN, InstructionSet.UNKNOWN);
		mNonprofiled.setDisassembly(Messages.UNKNOWN_INSTRUCTION_ADDRESS.getLocalisedValue());
		mNonprofiled.setPassFailInstructions(mNonprofiled, mNonprofiled);
	}

	/**
	 * Makes the decoder for the encoding of the given trace source.
	 *
	 * @throws DebugException when no decoder handles the source's encoding and version
	 */
	@SuppressWarnings("deprecation")
	public static TraceDecoderAbstract create(TraceCallbacks callbacks, ITraceCollector idleCollector, IARMCoreTraceSource traceSource, IArchitecture architecture) throws DebugException
	{
		switch (traceSource.getEncodingName())
		{
		case BBB:
			return new TraceDecoderBBB(callbacks, idleCollector, traceSource, architecture);
		case PFT:
		case PTM:
			return new TraceDecoderPTM(callbacks, idleCollector, traceSource, architecture);
		case FMT:
			if (traceSource.getMinorVersion() >= 1)
			{
				return new TraceDecoderFMTv1_1(callbacks, idleCollector, traceSource, architecture);
			}
			return new TraceDecoderFMT(callbacks, idleCollector, traceSource, architecture);
		case ETM:
			if (traceSource instanceof IETMv4TraceSource)
			{
				return new TraceDecoderETM4X(callbacks, idleCollector, traceSource, architecture);
			}
			if (traceSource.getMajorVersion() == 3)
			{
				return new TraceDecoderETM3X(callbacks, idleCollector, traceSource, architecture);
			}
			break;
		default:
			break;
		}
		throw new DebugException(Messages.UNSUPPORTED_TRACE_VERSION);
	}

	/**
	 * Decodes the trace from the reader into the collector, starting at the first A-Sync, until
	 * the decoder stops.
	 *
	 * @return the exception that stopped the decode (end of buffer, cancel, ...), or null
	 */
	public TraceDecodeStopException decodeTrace(TraceReader traceReader, ITraceCollector traceCollector)
	{
		mIn = traceReader;
		mCollector = traceCollector;
		mContextID = 0;
		mVMID = 0;
		mRawTimestamp = 0;
		mBinaryTimestamp = 0;
		mFullTimestampRecieved = false;
		mFirstTimestampRecieved = false;
		clearDecodeState();
		try
		{
			process(true);
			return null;
		}
		catch (TraceDecodeStopException e)
		{
			return e;
		}
		finally
		{
			mCollector = mIdleCollector;
		}
	}

	/**
	 * Decodes packets from mIn, first skipping to an A-Sync when findASync is set. Ends by
	 * exception, typically at the end of the buffer.
	 */
	protected abstract void process(boolean findASync) throws TraceDecodeStopException;

	/**
	 * Emits any output that the decoder still holds.
	 */
	protected abstract void flush() throws TraceDecodeStopException;

	/**
	 * Forgets the program-flow state, so decoding restarts at the next synchronisation point.
	 */
	protected void clearDecodeState()
	{
		mCurrentInstruction = null;
		mTraceRecord = new TraceInstructionRecord();
		mInstructionSet = InstructionSet.UNKNOWN;
		mLastInstructionSet = InstructionSet.UNKNOWN;
		mBranchAddress = 0;
	}

	protected void addTraceRecord(TraceRecord traceRecord) throws TraceDecodeStopException
	{
		mCollector.addTraceRecord(traceRecord);
	}

	public boolean shouldTrimPadding()
	{
		return true;
	}

	public boolean hasOverlappingSyncRegions()
	{
		return true;
	}

	public boolean needsPC()
	{
		return false;
	}

	public boolean canDecodeEmptyBufer()
	{
		return false;
	}

	public void setPC(IAddress value)
	{
	}

	public void setPreviousPC(IAddress value)
	{
	}

	protected static final boolean bit(int bit, int value)
	{
		return (value & (1 << bit)) != 0;
	}

	/**
	 * Bits highBit down to lowBit of value, shifted down to bit 0.
	 */
	protected static final int field(int highBit, int lowBit, int value)
	{
		int mask = ~((-1) << (highBit - lowBit + 1));
		return (value >> lowBit) & mask;
	}

	/**
	 * 32-bit addresses are unsigned: 0x80000000 stays positive.
	 */
	protected InstructionRecord getInstructionRecord(int address)
	{
		return getInstructionRecord(address & 0xFFFFFFFFL);
	}

	/**
	 * The instruction at the address in the current instruction set and security state.
	 */
	protected InstructionRecord getInstructionRecord(long address)
	{
		return mCallbacks.getInstructionRecord(address, mNonSecure, mHypervisorMode, mInstructionSet);
	}

	protected InstructionRecord getInstructionRecord(IAddress address, InstructionSet instructionSet)
	{
		return mCallbacks.getInstructionRecord(address, instructionSet);
	}

	/**
	 * The current instruction executed: move to where it leads, the target for a taken branch.
	 * After an indirect branch there is no current instruction until an address is traced.
	 */
	protected void pass()
	{
		linkPassFail(mCurrentInstruction);
		moveTo(mCurrentInstruction.getPassInstruction());
	}

	/**
	 * The current instruction failed its condition: move to the next one in sequence.
	 *
	 * @throws TraceCorruptedException when the instruction cannot be conditional
	 */
	protected void fail() throws TraceCorruptedException
	{
		if (!mCurrentInstruction.isUnknown() && !mCurrentInstruction.couldBeConditional())
		{
			throw new TraceCorruptedException(Messages.N_ATOM_ON_NON_CONDITIONAL_INSTRUCTION.getLocalisedValue(), mIn, TraceErrorCode.TR_A_1);
		}
		linkPassFail(mCurrentInstruction);
		moveTo(mCurrentInstruction.getFailInstruction());
	}

	/**
	 * Executes the current instruction without an atom: a determinate one goes where it leads,
	 * any other to the next one in sequence.
	 */
	protected void executeInstruction()
	{
		linkPassFail(mCurrentInstruction);
		moveTo(mCurrentInstruction.isDeterminate() ? mCurrentInstruction.getPassInstruction() : mCurrentInstruction.getFailInstruction());
	}

	/**
	 * Links an instruction to the instructions that follow it on pass and on fail. A direct
	 * branch passes to its target, in the other instruction set for an exchanging branch; an
	 * indirect branch passes to no instruction. An unknown instruction, whose size is not known,
	 * leads to the non-profiled instruction.
	 */
	private void linkPassFail(InstructionRecord instruction)
	{
		if (instruction.isInitialized())
		{
			return;
		}
		if (instruction.isUnknown())
		{
			instruction.setPassFailInstructions(mNonprofiled, mNonprofiled);
			return;
		}
		InstructionSet instructionSet = instruction.getInstructionSet();
		InstructionRecord next = getInstructionRecord(instruction.getNextIAddress(), instructionSet);
		InstructionRecord target = next;
		if (instruction.isBranch())
		{
			target = null;
			if (instruction.isBranchDirect())
			{
				if (instruction.isExchange())
				{
					instructionSet = instructionSet.isThumb() ? InstructionSet.ARM : InstructionSet.THUMB;
				}
				target = getInstructionRecord(instruction.getBranchTarget(), instructionSet);
			}
		}
		instruction.setPassFailInstructions(target, next);
	}

	/**
	 * No instruction, or an unknown one, keeps the current instruction set, which the next
	 * address packet still needs.
	 */
	private void moveTo(InstructionRecord instruction)
	{
		mCurrentInstruction = instruction;
		if ((instruction != null) && (instruction.getInstructionSet() != InstructionSet.UNKNOWN))
		{
			mInstructionSet = instruction.getInstructionSet();
		}
	}

	/**
	 * Adds cycles to the instruction record being built.
	 */
	protected void addCycles(int cycles)
	{
		mTraceRecord.addCycles(cycles);
	}

	/**
	 * Reads on until zeroCount or more zero bytes followed by 0x80, and stops after the 0x80.
	 */
	protected void findASync(int zeroCount) throws TraceDecodeStopException
	{
		int zeros = 0;
		while (true)
		{
			int value = mIn.read();
			if (value == 0)
			{
				zeros++;
			}
			else if ((value == 0x80) && (zeros >= zeroCount))
			{
				return;
			}
			else
			{
				zeros = 0;
			}
		}
	}

	/**
	 * Reads the value of a timestamp packet: up to nine bytes, least significant first, of which
	 * the first eight carry 7 bits and a continuation bit 7 and the ninth carries 8 bits. The
	 * value replaces the low bits of the last timestamp. A timestamp is reported once all its bits
	 * are known, as regressive when it is below the one before.
	 */
	protected void timeStampPacket() throws TraceDecodeStopException
	{
		long value = 0;
		int bits = 0;
		int read;
		do
		{
			read = mIn.read();
			if (bits == 56)
			{
				value |= ((long) read) << 56;
				bits = 64;
				break;
			}
			value |= ((long) (read & 0x7F)) << bits;
			bits += 7;
		}
		while (bit(7, read));

		long mask = (bits >= 64) ? -1L : ((1L << bits) - 1);
		mRawTimestamp = (mRawTimestamp & ~mask) | (value & mask);

		int size = mTraceSource.getTimestampSize().getBitSize();
		if (bits >= size)
		{
			mFullTimestampRecieved = true;
		}
		if (!mFullTimestampRecieved)
		{
			return;
		}

		long binary = mRawTimestamp;
		if (mTraceSource.getTimestampEncoding() == IARMCoreTraceSource.TimestampEncoding.GRAY)
		{
			binary = GrayCode.decodeGray(binary);
		}
		boolean regressive = mFirstTimestampRecieved && (binary < mBinaryTimestamp);
		mBinaryTimestamp = binary;
		mFirstTimestampRecieved = true;

		long timestamp = mTraceSource.getTimestampMapper().mapTimestamp(binary, size);
		if (regressive)
		{
			addTraceRecord(new TraceRecordRegressiveTimestamp(timestamp));
		}
		else
		{
			addTraceRecord(new TraceRecordTimestamp(timestamp));
		}
	}

	/**
	 * Consumes the value of a timestamp packet without reporting it.
	 */
	protected void skipTimeStampPacket() throws TraceDecodeStopException
	{
		int count = 1;
		while (bit(7, mIn.read()) && (count < 9))
		{
			count++;
		}
	}

	/**
	 * The number of context ID bytes in the trace, from the trace source's context ID size.
	 */
	private int contextIDBytes()
	{
		switch (mTraceSource.getContextIDSize())
		{
		case BITS_7_0:
			return 1;
		case BITS_15_0:
			return 2;
		case BITS_31_0:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * Reads a context ID, least significant byte first.
	 */
	protected long readContextIDBytes() throws TraceDecodeStopException
	{
		long contextID = 0;
		for (int i = 0; i < contextIDBytes(); i++)
		{
			contextID |= ((long) mIn.read()) << (i * 8);
		}
		return contextID;
	}

	protected void readContextID() throws TraceDecodeStopException
	{
		setContextID(readContextIDBytes());
	}

	protected void skipContextID()
	{
		mIn.advance(contextIDBytes());
	}

	/**
	 * Reports the context ID when it changes.
	 */
	protected void setContextID(long contextID) throws TraceDecodeStopException
	{
		if (contextID != mContextID)
		{
			mContextID = contextID;
			addTraceRecord(new TraceRecordContextID(String.format("%s 0x%08X", Messages.CONTEXT_ID.getLocalisedValue(), contextID)));
		}
	}

	/**
	 * Reports the VMID when it changes.
	 */
	protected void setVMID(int vmid) throws TraceDecodeStopException
	{
		if (vmid != mVMID)
		{
			mVMID = vmid;
			addTraceRecord(new TraceRecordVMID(Messages.VMID.getLocalisedValue() + " " + vmid));
		}
	}

	protected void setTrigger() throws TraceDecodeStopException
	{
		addTraceRecord(new TraceRecordTrigger());
	}

	/**
	 * The exception with the given number in the exception packets of this trace.
	 *
	 * @return the exception, or null for a number that names none
	 */
	protected ITraceException getTraceException(int exceptionNumber)
	{
		if (mCortexM)
		{
			return TraceExceptionMClass.get(exceptionNumber);
		}
		return TraceExceptionNonMClass.get(exceptionNumber);
	}
}
