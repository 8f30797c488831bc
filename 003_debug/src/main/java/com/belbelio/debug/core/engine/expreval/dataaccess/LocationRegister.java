package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.ByteManipulator;

import java.util.Arrays;
import java.util.List;

/**
 * An ILocation accessing a partial register.
 *
 */
public class LocationRegister extends AbstractLocation implements ILocation {
	private static final Log LOG = LogFactory.getLog(LocationRegister.class);

	/**
	 * Can exceed the register size when the read covers more bits than the register itself. It is
	 * the width used for every shift, mask and write below.
	 */
	long containerSizeInBits; // This is the underlying container size in case we read more bits than the register size itself
	private final long offsetInBits;
	private final IRegister register;
	private final boolean writable;
	private final boolean readable;
	private byte[] readOnlyMask;
	private boolean hasReadOnlyFields;

	/**
	 * Construct a location.
	 *
	 * @param containerSizeInBits The size of the underlying container
	 * @param sizeInBits The size in bits of the register
	 * @param offsetInBits The offset in bits of the register within the
	 *        container field
	 * @param writable writable register
	 * @param readable readable register
	 * @param register The register to access
	 */
	public LocationRegister(final long containerSizeInBits, //
						    final long sizeInBits, //
						    final long offsetInBits, //
						    final boolean writable, //
						    final boolean readable, //
						    final IRegister register) {
		// Base size and container size are both the register size, with offset 0. The real
		// container width and offset are kept in this class's own fields.
		super(sizeInBits, sizeInBits, 0L);
		this.containerSizeInBits = containerSizeInBits;
		this.offsetInBits = offsetInBits;
		this.writable = writable;
		this.readable = readable;
		this.register = register;
	}

	public LocationKind getKind() {
		return LocationKind.LOCATION_REGISTER;
	}

	@Override
	public IAddress getAddress() throws DebugException {
		IAddress address = register.registerAddress();
		if (address != null) {
			return address;
		}
		// AddressOfOperation catches this exception to report that a register's address cannot be
		// taken.
		throw new UnsupportedOperationException("Address not available for a register"); //$NON-NLS-1$
	}

	/**
	 * @return container size of location in bits
	 */
	public long getContainerSize() {
		return containerSizeInBits;
	}

	/**
	 * @return container endian of location
	 */
	public ByteOrder getContainerEndian() {
		// Always big-endian, whatever the target's byte order. Bit offsets in this class count
		// from the most significant end.
		return ByteOrder.BE;
	}

	/**
	 * @return true if the symbol represented by this value is an lvalue
	 * @throws DebugException if there is some problem during the
	 *         determination.
	 */
	public boolean isLvalue() throws DebugException {
		return writable;
	}

	/**
	 * @return true if this value is readable
	 * @throws DebugException if there is some problem during the
	 *         determination.
	 */
	public boolean isReadable() throws DebugException {
		return readable;
	}

	
	/**
	 * @return offset of location in bits
	 */
	public long getOffset() {
		return offsetInBits;
	}

	public IRegister getRegister() {
		return this.register;
	}

	private byte[] readContainerData(IExecutionContext execContext, long sizeInBits) throws MemoryException, DebugException {
		return register.getValue(execContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public byte[] readTyped(final IExecutionContext execContext, final int wordSize) throws DebugException, TargetException {
		byte[] data = register.getValue(execContext);
		
		// The bit range is extracted only for a partial register. A full-width read returns the
		// register value as it is.
		if (containerSizeInBits != getSize()) {
			data = ByteManipulator.extractBitRange(data, (int) getOffset(), (int) (getOffset() + getSize() - 1));
		}
		// Shifts right so the last bit of the range ends on a byte boundary. For example, offset 4
		// and size 6 end at bit 10, 10 % 8 = 2, so the shift is 6.
		int alignShift = (int) (getOffset() + getSize()) % 8;
		if (alignShift != 0) {
			ByteManipulator.shiftArrayRight(data, 8 - alignShift);
		}
		// Keeps only the low getSize() bits when the array is wider than the field. For example, a
		// 6-bit field in one byte clears the top 2 bits.
		if (getSize() != data.length * 8) {
			byte[] mask = ByteManipulator.createBitMask((int)getSize(), (int)((data.length * 8) - getSize()), data.length * 8);
			ByteManipulator.and(data, mask);
		}
		return data;
	}


	/**
	 * {@inheritDoc}
	 */
	public void writeTyped(final IExecutionContext execContext, byte[] data, final int wordSize) throws DebugException, TargetException {
		byte[] dataToWrite = fixToContainerSize(data, (int) containerSizeInBits); // This will handle the case where the data sent is not the same size as the register

		int size = (int) getSize();
		byte[] containerData = null;

		// Shift and OR only if not writing the entire register.
		if (containerSizeInBits != size) {
			// Moves the value into place, counting from the top of the container. For example, a
			// 32-bit container with offset 8 and size 4 shifts left by 20.
			ByteManipulator.shiftArrayLeft(dataToWrite, containerSizeInBits - offsetInBits - size);
			// Read-modify-write: bits outside the field keep their current register contents.
			containerData = readContainerData(execContext, containerSizeInBits);
			byte[] sizeMask = ByteManipulator.createBitMask(size, (int)offsetInBits, (int)containerSizeInBits);
			maskData(dataToWrite, Arrays.copyOf(containerData, containerData.length), sizeMask);
		}

		// Bits of non-writable fields are taken from the current register value instead of from
		// the caller's data.
		if (hasReadOnlyFields()) {
			if (containerData == null)
				containerData = readContainerData(execContext, containerSizeInBits);
			byte[] mask = calculateReadOnlyMask();
			// A copy made before masking, so the warning fires only when a read-only bit actually
			// differed.
			byte[] originalData = Arrays.copyOf(dataToWrite, dataToWrite.length);
			maskData(dataToWrite, containerData, mask);

			if (!Arrays.equals(originalData, dataToWrite)) {
				LOG.warn(Messages.REGISTER_VALUE_DIFFERENT_FROM_SPECIFIED, new Object[] { register.getName().getCanonicalName(), formatReadOnlyBits() });
			}
		}
		// The whole container is always written in one call, even for a partial field.
		register.setValue(execContext, dataToWrite);
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Register :" + register.getName() + " , ");
		builder.append("Container size :" + getContainerSize() + " , ");
		try {
			builder.append("Size :" + getSize() + " , ");
			builder.append("Offset :" + getOffset() + " , ");
		} catch (DebugException e) {
		}
		return builder.toString();
	}

	/**
	 * The flag is set only as a side effect of calculateReadOnlyMask, so that call must come
	 * first.
	 */
	private boolean hasReadOnlyFields() throws DebugException {
		this.calculateReadOnlyMask();
		return hasReadOnlyFields;
	}

	/**
	 * Built once and cached, so later changes to the register's fields are not seen. After the
	 * inversion a 1 bit means writable. Field bit i is stored at index containerSize - i - 1, so
	 * in a 32-bit container bit 0 maps to index 31.
	 */
	private byte[] calculateReadOnlyMask() throws DebugException {
		if (readOnlyMask == null) {
			List<IRegisterField> fields = register.getFields();
			readOnlyMask = ByteManipulator.createBitMask(0, 0, (int) containerSizeInBits);

			if (fields != null) {
				for (IRegisterField field : fields) {
					if (!field.isWritable()) {
						List<IRegisterField.Bits> bits = field.getFieldBits();
						for (IRegisterField.Bits bit : bits) {
							for (int i = bit.offset; i < (bit.offset + bit.size); i++)
								ByteManipulator.setBit((int)containerSizeInBits - i - 1, readOnlyMask);
						}
						hasReadOnlyFields = true;
					}
				}
				// If getFields() returns null the mask is not inverted, but hasReadOnlyFields
				// stays false, so the mask is never applied.
				ByteManipulator.not(readOnlyMask);
			}
		}

		return readOnlyMask;
	}

	/**
	 * Result is (newData & mask) | (existingData & ~mask). Both arrays are changed in place,
	 * existingData included.
	 */
	private void maskData(byte[] newData, byte[] existingData, byte[] mask) {
		ByteManipulator.and(newData, mask);
		ByteManipulator.andNot(existingData, mask);
		ByteManipulator.or(newData, existingData);
	}

	/**
	 * Lists read-only ranges as "high:low", or as a single number for one bit. For example, offset
	 * 4 and size 3 give "6:4". It is only called once read-only fields exist, so fields is not
	 * null here.
	 */
	private String formatReadOnlyBits() throws DebugException {
		StringBuilder builder = new StringBuilder();

		List<IRegisterField> fields = register.getFields();
		String seperator = "";
		for (IRegisterField field : fields) {
			if (!field.isWritable()) {
				List<IRegisterField.Bits> bits = field.getFieldBits();
				for (IRegisterField.Bits bit : bits) {
					builder.append(seperator);
					builder.append(bit.offset + (bit.size - 1));
					if (bit.size > 1) {
						builder.append(':');
						builder.append(bit.offset);
					}
					seperator = ",";
				}
			}
		}

		return builder.toString();
	}

	/**
	 * This operation requires target access and can throw exceptions.
	 *
	 * @return string representing location
	 * @throws TargetException
	 * @throws DebugException
	 */
	public String getLocationAsString() throws DebugException, TargetException {
		return register.getName().getCanonicalName();
	}
}
