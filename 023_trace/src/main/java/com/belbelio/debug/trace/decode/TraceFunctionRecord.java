package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.trace.interfaces.ITraceSourceLocation;

/**
 * A trace record to indicate the location of function within the trace stream and which function it
 * is
 */
public class TraceFunctionRecord extends TraceRecord
{
  /**
   * the function information (name and address)
   */
  private final TraceFunction mFunction;

  /**
   * cycle count of trace preceding this function record
   */
  private int mCycles;

  /**
   * this functions index for trace references
   */
  private int mIndex;

  /**
   * Separates "index set to 0" from "never set", since mIndex starts at 0 either way.
   */
  private boolean mHasIndex;

  private final TraceInstructionRecord mInstructionRecord;

  private final int mFirstInstructionIndex;

  private final long mOffset;

  public TraceFunctionRecord(TraceFunction function, TraceInstructionRecord instructionRecord, int firstInstructionIndex)
  {
    mFunction = function;
    mInstructionRecord = instructionRecord;
    mFirstInstructionIndex = firstInstructionIndex;

    // The offset stays 0 when the function has no address or offsetFrom throws; getText then shows
    // the bare name.
    long offset = 0;
    IAddress address = mFunction.getAddress();
    if (address != null)
    {
      try
      {
        // This is the offset of the instruction's address from the function's address. The
        // instruction record must be non-null; the getters below dereference it unconditionally.
        offset = instructionRecord.getAddress().offsetFrom(address);
      }
      catch (AddressFormatException e)
      {
      }
    }
    mOffset = offset;
  }

  @Override
  public TraceFunction getFunction()
  {
    return mFunction;
  }

  @Override
  public IAddress getAddress()
  {
    return mInstructionRecord.getAddress();
  }

  /**
   * @return the cycle count of this function
   */
  public int getCycles()
  {
    return mCycles;
  }

  /**
   * add more cycles to the cycle count for this function
   */
  public void addCycles(int cycles)
  {
    // Plain int addition, which wraps past Integer.MAX_VALUE.
    mCycles += cycles;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.belbelio.debug.trace.decode.TraceRecord#getText()
   */
  @Override
  public String getText()
  {
    if (mOffset == 0)
    {
      return mFunction.getName();
    }
    else
    {
      // Decimal here: offset 16 gives "foo+16". copyText shows the same offset as "foo +
      // 0x00000010".
      return String.format("%s+%d", mFunction.getName(), mOffset);
    }
  }

  public TraceInstructionRecord getInstructionRecord()
  {
    return mInstructionRecord;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.belbelio.debug.trace.decode.TraceRecord#getFunctionRecord()
   */
  @Override
  public TraceFunctionRecord getTraceFunctionRecord()
  {
    return this;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.belbelio.debug.trace.decode.TraceRecord#isFunction()
   */
  @Override
  public boolean isFunction()
  {
    return true;
  }

  @Override
  public ITraceSourceLocation getSourceLocation()
  {
    return mInstructionRecord.getSourceLocation();
  }

  public int getFirstInstructionIndex()
  {
    return mFirstInstructionIndex;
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

  /*
   * (non-Javadoc)
   *
   * @see com.belbelio.debug.trace.decode.TraceRecord#getRecordTypeString()
   */
  @Override
  public String getRecordTypeString()
  {
    return Messages.RECORD_TYPE_TITLE_2.getLocalisedValue();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.belbelio.debug.trace.decode.TraceRecord#toString()
   */
  @Override
  public String toString()
  {
    return getText();
  }

  /*
   * (non-Javadoc)
   *
   * @see com.belbelio.debug.trace.decode.TraceRecord#copyText()
   */
  @Override
  public String copyText()
  {
    String function = null;

    if (mOffset == 0)
    {
      function = mFunction.getName();
    }
    else
    {
      function = String.format("%s + 0x%08X", mFunction.getName(), mOffset);
    }

    // The address is concatenated as text, so a missing function address prints "null". An unset
    // index prints 0.
    return String.format("Function #%d : %s", getIndex(), mFunction.getAddress() + " " + function);
  }
}
