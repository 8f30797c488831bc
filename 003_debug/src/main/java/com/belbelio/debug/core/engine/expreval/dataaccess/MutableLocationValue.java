package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Arrays;

/**
 * A mutable data location value
 *
 */
public class MutableLocationValue extends AbstractLocationValue {
	/** bit data */
	private byte[] data;

	/**
	 * constructor
	 * 
	 * @param containerSize
	 * @param size
	 * @param offset
	 * @param initialData initial location data - copied
	 */
	public MutableLocationValue(long containerSize, long size, long offset, byte[] initialData) {
		super(containerSize, size, offset);
		// Copied so later changes to the caller's array do not change this value.
		this.data = Arrays.copyOf(initialData, initialData.length);
	}

	public void writeTyped(IExecutionContext execContext, byte[] data, int wordSize) throws DebugException, TargetException {
		// The value is replaced whole, whatever the previous size or offset. Offset resets to 0
		// and size becomes the new data length in bits.
		this.data = Arrays.copyOf(data, data.length);
		super.setOffset(0L);
		super.setSize(this.data.length * 8); // adjust size to fit data
	}

	@Override
	protected byte[] readTyped(long size, long offset) {

		// Rejects a range whose end, divided by 8, lies beyond the data length.
		if (((size + offset) / 8L) > this.data.length) {
			throw new IllegalArgumentException();
		}
		return Arrays.copyOfRange(data, (int) offset, (int) (offset + size));
	}

	public boolean isLvalue() throws DebugException {
		return true;
	}
}
