/*
 * Pairs a byte array with a byte order that has been translated from the core enum to the public
 * one when the block is built.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.ByteOrder;
import com.belbelio.debug.osext.IMemoryBlock;

class MemoryBlock implements IMemoryBlock
{
	private final byte[] bytes;
	private final ByteOrder byteOrder;
	
	MemoryBlock(final byte[] bytes, final com.belbelio.debug.core.interfaces.expressions.ByteOrder byteOrder)
	{
		this.bytes = bytes;
		this.byteOrder = adaptByteOrder(byteOrder);
	}

	@Override
	public byte[] getBytes()
	{
		// Returns a fresh copy on each call, so callers cannot change the block's stored bytes.
		return bytes.clone();
	}

	@Override
	public ByteOrder getByteOrder()
	{
		return byteOrder;
	}
	
	/**
	 * A core byte order with no public counterpart throws IllegalArgumentException.
	 */
	static ByteOrder adaptByteOrder(final com.belbelio.debug.core.interfaces.expressions.ByteOrder byteOrder)
	{
		switch(byteOrder)
		{
		case LE:
			return ByteOrder.LE;
		case BE:
			return ByteOrder.BE;
		case BE8:
			return ByteOrder.BE8;
		default:
			break;
		}

		throw new IllegalArgumentException("unknown byte order: " + byteOrder);
	}
}
