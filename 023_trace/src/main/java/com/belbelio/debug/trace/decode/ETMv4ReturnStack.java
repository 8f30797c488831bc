package com.belbelio.debug.trace.decode;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The return stack that an ETMv4 trace unit keeps: return addresses of taken link branches, used
 * when an atom follows an indirect branch with no address packet. Past its depth, the oldest
 * entry is dropped.
 */
public class ETMv4ReturnStack
{
	private static final int DEPTH = 15;

	private final Deque<TraceDecoderETM4X.AddressRegister> mStack = new ArrayDeque<TraceDecoderETM4X.AddressRegister>();

	public void pushReturnAddress(TraceDecoderETM4X.AddressRegister address)
	{
		if (mStack.size() == DEPTH)
		{
			mStack.removeLast();
		}
		mStack.push(address);
	}

	/**
	 * @return the latest return address, or null when the stack is empty
	 */
	public TraceDecoderETM4X.AddressRegister popReturnStack()
	{
		return mStack.poll();
	}
}
