/*
 * Stores a value's bytes as a read-only location. The constructors fix the size, offset and
 * container byte order, reads return slices of the stored bytes, and every write fails with an
 * evaluation error. A derived value can share its base value's byte store while choosing its own
 * size and offset.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 *
 * Represents an immutable value that can be read back as a location.
 *
 */
public class LocationValue extends AbstractLocationValue implements ILocation {
	private final ImmutableByteArray contents;
	public final ByteOrder containerEndian;

	public LocationValue(long containerSize, long size, long offset, byte[] value, ByteOrder containerEndian) {
		super(containerSize, size, offset);
		
		byte[] rawContents = getRawByteArray(containerSize, offset, value);
		this.containerEndian = containerEndian;
		this.contents = new ImmutableByteArray(rawContents);
	}

		
	/**
	 * Takes the base's contents object itself rather than a copy, so the new value is another size
	 * and offset window onto the same bytes, with the container size and byte order taken from the
	 * base.
	 */
	public LocationValue(long size, long offset, LocationValue baseValue) {
		super(baseValue.getContainerSize(), size, offset);
		this.contents = baseValue.contents;
		this.containerEndian = baseValue.getContainerEndian();
	}

	/**
	 * Covers the whole container, with size equal to container size and offset 0.
	 */
	public LocationValue(long containerSize, byte[] value, ByteOrder containerEndian) {
		this(containerSize, containerSize, 0L, value, containerEndian);
	}

	@Override
	protected byte[] readTyped(long size, long offset) {
		// Size and offset are cast to int before slicing the stored bytes.
		return contents.asArray((int) size, (int) offset);
	}
	
	
	@Override
	public void writeTyped(IExecutionContext execContext, byte[] data, int wordSize) throws DebugException, TargetException {
		throw new ExpressionEvalException(Messages.WRITE_TO_VALUE);
	}

	public ByteOrder getContainerEndian() {
		return containerEndian;
	}
}
