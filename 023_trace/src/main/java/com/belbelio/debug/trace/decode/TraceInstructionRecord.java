/*
 * Wraps one decoded InstructionRecord as a trace record: address, function, source location,
 * branch flag and text are all read from that instruction, so setInstruction must be called before
 * any of them. The record's own state is an index, a running cycle count and four outcome flags
 * that can be set but never cleared, and getDescription turns those flags into a message.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.trace.interfaces.ITraceSourceLocation;

/**
 * A trace record for one traced instruction, with its cycle count and what became of it: failed
 * its condition, canceled or committed by speculation, or mispredicted.
 */
public class TraceInstructionRecord extends TraceRecord
{
	/**
	 * Stays null until setInstruction is called, and every delegating accessor dereferences it.
	 */
	private InstructionRecord mInstruction;
	private int mIndex;
	/**
	 * Needed because mIndex defaults to 0, so an index of 0 that was set can only be told apart
	 * from no index by this flag.
	 */
	private boolean mHasIndex;
	private int mCycles;
	private boolean mFailed;
	private boolean mCanceled;
	private boolean mCommitted;
	/**
	 * Has no getter and is read only by getDescription.
	 */
	private boolean mMispredicted;

	public InstructionRecord getInstruction()
	{
		return mInstruction;
	}

	public void setInstruction(InstructionRecord instruction)
	{
		mInstruction = instruction;
	}

	@Override
	public TraceInstructionRecord getTraceInstructionRecord()
	{
		return this;
	}

	@Override
	public boolean isInstruction()
	{
		return true;
	}

	@Override
	public IAddress getAddress()
	{
		return mInstruction.getEngineAddress();
	}

	@Override
	public TraceFunction getFunction()
	{
		return mInstruction.getFunction();
	}

	@Override
	public ITraceSourceLocation getSourceLocation()
	{
		return mInstruction.getSourceLocation();
	}

	public boolean isBranch()
	{
		return mInstruction.isBranch();
	}

	@Override
	public int getIndex()
	{
		return mIndex;
	}

	public void setIndex(int index)
	{
		mIndex = index;
		mHasIndex = true;
	}

	@Override
	public boolean hasIndex()
	{
		return mHasIndex;
	}

	public int getCycles()
	{
		return mCycles;
	}

	public void addCycles(int cycles)
	{
		// Cycles accumulate across calls: adding 3 and then 2 gives 5.
		mCycles += cycles;
	}

	/**
	 * The instruction failed its condition check.
	 */
	public void setFailed()
	{
		mFailed = true;
	}

	public boolean isFailed()
	{
		return mFailed;
	}

	public void setCanceled()
	{
		mCanceled = true;
	}

	public boolean isCanceled()
	{
		return mCanceled;
	}

	public void setCommitted()
	{
		mCommitted = true;
	}

	public boolean isCommitted()
	{
		return mCommitted;
	}

	public void setMispredicted()
	{
		mMispredicted = true;
	}

	@Override
	public boolean hasDescription()
	{
		// True only when canceled, mispredicted or failed is set; committed alone gives no
		// description.
		return getDescription() != null;
	}

	@Override
	public String getDescription()
	{
		// Canceled wins over mispredicted, which wins over failed, so a record that is both
		// canceled and failed reads as canceled.
		if (mCanceled)
		{
			return Messages.CANCELED_1.getLocalisedValue();
		}
		if (mMispredicted)
		{
			return Messages.MISPREDICTED.getLocalisedValue();
		}
		if (mFailed)
		{
			return Messages.NOT_TAKEN.getLocalisedValue();
		}
		return null;
	}

	/**
	 * The disassembly of the instruction.
	 */
	@Override
	public String getText()
	{
		return mInstruction.getDisassembly();
	}

	@Override
	public String copyText()
	{
		// Uses getIndex even when hasIndex is false, in which case the number printed is 0.
		return String.format("Instruction #%d : %s", getIndex(), mInstruction);
	}

	@Override
	public String getRecordTypeString()
	{
		return Messages.RECORD_TYPE_TITLE_4.getLocalisedValue();
	}

	@Override
	public String toString()
	{
		return getText();
	}
}
