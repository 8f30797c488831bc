package com.belbelio.debug.trace.decode;

/**
 * The context of an ETMv4 context packet, which applies from the next address packet. The
 * context ID and VMID are reported by the decoder when the packet is read.
 */
public class ContextElement
{
	private final int mExceptionLevel;
	private final boolean mNonSecure;
	private final boolean mSixtyFourBit;

	public ContextElement(long contextID, int vmid, int exceptionLevel, boolean nonSecure, boolean sixtyFourBit)
	{
		mExceptionLevel = exceptionLevel;
		mNonSecure = nonSecure;
		mSixtyFourBit = sixtyFourBit;
	}

	public int getExceptionLevel()
	{
		return mExceptionLevel;
	}

	public boolean isNonSecure()
	{
		return mNonSecure;
	}

	public boolean isSixtyFoutBit()
	{
		return mSixtyFourBit;
	}
}
