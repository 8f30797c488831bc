/*
 * Builds typed reads and writes (8-, 16-, 32- and 64-bit values, characters, strings and
 * addresses) on top of the byte-array readMemory and writeMemory overloads, converting between
 * bytes and numbers in the byte order that the subclass's isBigEndian reports for each context and
 * address. Fill requests are checked against the connection's memory manager (region properties,
 * write handlers, access widths and write permission) and then handed to a FillOp that reports to
 * a progress monitor. The only stored state is the connection, and byte order is asked for again
 * on each call.
 */
package com.belbelio.debug.core.engine.memory;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.memory.ops.FillOp;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandler;
import com.belbelio.debug.core.interfaces.memory.IMemoryHandlerManager;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;

import java.util.List;

/**
 * Subclasses supply only isBigEndian; every multi-byte conversion here branches on its answer, so
 * one subclass can choose, for example, the code byte order over the data byte order.
 */
public abstract class BaseMemoryAccess implements IMemoryAccess {
	
	/**
	 * Zero means no particular access width was asked for; checkAccessWidths skips its comparison
	 * when the requested width is 0.
	 */
	private static final int DEFAULT_ACCESS_WIDTH = 0;
	/**
	 * Used by fillMemory to reach the memory manager and handler manager, and passed on to each
	 * FillOp it creates.
	 */
	private final IConnection connection;
	
	public BaseMemoryAccess(IConnection connection) {
		this.connection = connection;
	}
	
	/**
	 * Passes false as the fifth argument of the full readMemory overload; the two shorter
	 * overloads both end up here.
	 */
	public byte[] readMemory(IExecutionContext execContext, IAddress readAddress,
			int size, int accessWidth) throws DebugException, MemoryException {
		return readMemory(execContext, readAddress, size, accessWidth, false);
	}

	@Override
	public byte[] readMemory(IExecutionContext execContext, IAddress readAddress,
			int size) throws DebugException, MemoryException {
		return readMemory(execContext, readAddress, size, DEFAULT_ACCESS_WIDTH);
	}
	
	/**
	 * The mask turns a signed byte into 0..255, so the byte 0xFF is returned as 255 rather than
	 * -1.
	 */
	@Override
	public long readMemory8(IExecutionContext execContext, IAddress readAddress)
			throws DebugException, MemoryException {
		byte[] data = readMemory(execContext, readAddress, 1);
		return 0xFF & data[0];
	}

	/**
	 * Assembles two bytes in target order: the bytes {0x12, 0x34} give 0x1234 on a big-endian
	 * target and 0x3412 on a little-endian one.
	 */
	@Override
	public long readMemory16(IExecutionContext execContext, IAddress readAddress)
			throws DebugException, MemoryException {
		byte[] data = readMemory(execContext, readAddress, 2);
		long result = 0;
		final boolean bigEndian = isBigEndian(execContext, readAddress);

		if (bigEndian) {
			result = data[0] & 0xFF;
			result = (result << 8) + (data[1] & 0xFF);
		} else {
			result = data[1] & 0xFF;
			result = (result << 8) + (data[0] & 0xFF);
		}

		return result;
	}

	@Override
	public long readMemory32(IExecutionContext execContext, IAddress readAddress)
			throws DebugException, MemoryException {
		return readMemory32(execContext, readAddress, 1)[0];
	}

	/**
	 * Reads all items in one 4 * numItems byte transfer, then splits them; byte order is asked for
	 * once, at the start address, and applies to every item.
	 */
	@Override
	public long[] readMemory32(IExecutionContext execContext, IAddress startAddress,
			int numItems) throws DebugException, MemoryException {
		byte[] data = readMemory(execContext, startAddress, 4 * numItems);

		long[] result = new long[numItems];

		final boolean bigEndian = isBigEndian(execContext, startAddress);
		// Each item takes bytes n*4 to n*4+3. For the little-endian bytes 78 56 34 12 the loop
		// starts at the highest byte and yields 0x12345678; values stay positive because each byte
		// is masked.
		for (int n = 0; n < numItems; ++n) {
			if (bigEndian) {
				result[n] = data[n * 4 + 0] & 0xFF;
				result[n] = (result[n] << 8) + (data[n * 4 + 1] & 0xFF);
				result[n] = (result[n] << 8) + (data[n * 4 + 2] & 0xFF);
				result[n] = (result[n] << 8) + (data[n * 4 + 3] & 0xFF);

			} else {
				result[n] = data[n * 4 + 3] & 0xFF;
				result[n] = (result[n] << 8) + (data[n * 4 + 2] & 0xFF);
				result[n] = (result[n] << 8) + (data[n * 4 + 1] & 0xFF);
				result[n] = (result[n] << 8) + (data[n * 4 + 0] & 0xFF);

			}
			startAddress.addOffset(4);
		}

		return result;
	}

	/**
	 * Same layout as the 32-bit array read but with eight bytes per item; a top byte of 0x80 or
	 * more gives a negative long.
	 */
	public long[] readMemory64(IExecutionContext execContext, IAddress startAddress,
			int numItems) throws DebugException, MemoryException {
		byte[] data = readMemory(execContext, startAddress, 8 * numItems);

		long[] result = new long[numItems];

		final boolean bigEndian = isBigEndian(execContext, startAddress);
		for (int n = 0; n < numItems; ++n) {
			if (bigEndian) {
				result[n] = data[n * 8 + 0] & 0xFF;
				result[n] = (result[n] << 8) | (data[n * 8 + 1] & 0xFF);
				result[n] = (result[n] << 8) | (data[n * 8 + 2] & 0xFF);
				result[n] = (result[n] << 8) | (data[n * 8 + 3] & 0xFF);

				result[n] = (result[n] << 8) | (data[n * 8 + 4] & 0xFF);
				result[n] = (result[n] << 8) | (data[n * 8 + 5] & 0xFF);
				result[n] = (result[n] << 8) | (data[n * 8 + 6] & 0xFF);
				result[n] = (result[n] << 8) | (data[n * 8 + 7] & 0xFF);
			} else {
				result[n] = data[n * 8 + 7] & 0xFF;
				result[n] = (result[n] << 8) | (data[n * 8 + 6] & 0xFF);
				result[n] = (result[n] << 8) | (data[n * 8 + 5] & 0xFF);
				result[n] = (result[n] << 8) | (data[n * 8 + 4] & 0xFF);

				result[n] = (result[n] << 8) | (data[n * 8 + 3] & 0xFF);
				result[n] = (result[n] << 8) | (data[n * 8 + 2] & 0xFF);
				result[n] = (result[n] << 8) | (data[n * 8 + 1] & 0xFF);
				result[n] = (result[n] << 8) | (data[n * 8 + 0] & 0xFF);
			}
			startAddress.addOffset(8);
		}

		return result;
	}

	/**
	 * Reads eight bytes and, on a little-endian target, reverses them in place before
	 * ByteManipulator.longFromBytes turns them into the value.
	 */
	@Override
	public long readMemory64(IExecutionContext execContext, IAddress readAddress)
			throws DebugException, MemoryException {
		byte[] data = readMemory(execContext, readAddress, 8);
		boolean bigEndian = isBigEndian(execContext, readAddress);
		if (!bigEndian) {
			ByteManipulator.reverseEndian(8, data);
		}
		return ByteManipulator.longFromBytes(data);
	}

	/**
	 * Picks the read width from the size in bits of the address passed in, so the pointer read
	 * takes the width of the address used to find it. Any size other than 32 or 64 returns null.
	 */
	@Override
	public IAddress readMemoryAddress(IExecutionContext execContext, IAddress readAddress)
			throws DebugException, MemoryException {
		IAddressSpace addrSpace = readAddress.getAddressSpace();

		switch (readAddress.getSizeInBits()) {
		case 32:
			return addrSpace.createAddress(readMemory32(execContext, readAddress));
		case 64:
			return addrSpace.createAddress(readMemory64(execContext, readAddress));
		default:
			return null;
		}
	}

	/**
	 * Each byte becomes the char with the same code 0..255; no charset decoding is done, and a
	 * zero byte is kept like any other byte.
	 */
	@Override
	public String readString(IExecutionContext execContext, IAddress readAddress, long numBytes)
			throws DebugException, MemoryException {
		StringBuilder result = new StringBuilder();
		byte[] data = readMemory(execContext, readAddress, (int) numBytes);

		// numBytes was narrowed to int for the read, so this loop walks exactly the bytes
		// returned.
		for (byte element : data) {
			result.append((char) (element & 0xFF));
		}
		return result.toString();
	}

	@Override
	public char readChar(IExecutionContext execContext, IAddress readAddress)
			throws MemoryException, DebugException {
		byte[] data = readMemory(execContext, readAddress, 1);
		char ch = (char) (data[0] & 0xFF);
		return ch;
	}

	@Override
	public String readNullTermString(IExecutionContext execContext, IAddress startAddress)
			throws DebugException, MemoryException {
		return readNullTermString(execContext, startAddress, Integer.MAX_VALUE);
	}

	/**
	 * Stops at the first zero byte, which is not included, or once maxLength characters have been
	 * gathered. The unbounded overload passes Integer.MAX_VALUE.
	 */
	public String readNullTermString(IExecutionContext execContext, IAddress startAddress,
			int maxLength) throws DebugException, MemoryException {
		StringBuilder result = new StringBuilder();
		IAddress currentLocation = startAddress;

		// Nothing to read if the maximum length is not positive
		if (result.length() >= maxLength) {
			// With maxLength 0 or less the builder is still empty, so an empty string comes back
			// without touching memory.
			return result.toString();
		}

		// Read this in 64 byte chunks first, but if that fails
		// degrade by reading one byte at a time.

		try {
			// If a 64-byte chunk holds no zero byte the loop reads the next chunk from
			// currentLocation, which has moved forward one byte for each character kept.
			while (true) {
				byte[] data = readMemory(execContext, currentLocation, 64);
				for (int n = 0; n < data.length; n++) {
					char value = (char) (data[n] & 0xFF);
					if (value != 0) {
						result.append(value);
						currentLocation = currentLocation.addOffset(1);
						if (result.length() >= maxLength) {
							return result.toString();
						}
					} else {
						return result.toString();
					}
				}
			}
		} catch (MemoryException e) {
			// A chunk can fail even when the string itself is readable, for example when the 64
			// bytes run into memory that cannot be read. Reading goes on here one byte at a time
			// from currentLocation, keeping the characters already gathered; a MemoryException
			// from this loop is not caught and reaches the caller.
			while (true) {
				byte[] data = readMemory(execContext, currentLocation, 1);
				char value = (char) (data[0] & 0xFF);
				if (value != 0) {
					result.append(value);
					currentLocation = currentLocation.addOffset(1);
					if (result.length() >= maxLength) {
						return result.toString();
					}
				} else {
					return result.toString();
				}
			}

		}
	}
	
	/**
	 * Both short overloads pass null as the last argument of the full writeMemory overload; the
	 * second also passes DEFAULT_ACCESS_WIDTH.
	 */
	@Override
	public void writeMemory(IExecutionContext execContext, IAddress writeAddress,
			byte[] buffer, int accessWidth) throws DebugException, MemoryException {
		writeMemory(execContext, writeAddress, buffer, accessWidth, null);
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress writeAddress,
			byte[] buffer) throws DebugException, MemoryException {
		writeMemory(execContext, writeAddress, buffer, DEFAULT_ACCESS_WIDTH, null);
	}
	
	/**
	 * The cast keeps only the low eight bits, so a value of 0x1FF writes the byte 0xFF.
	 */
	@Override
	public void writeMemory8(IExecutionContext execContext, IAddress writeAddress,
			long value) throws DebugException, MemoryException {
		byte[] data = new byte[1];

		data[0] = (byte) value;

		writeMemory(execContext, writeAddress, data);
	}

	/**
	 * Splits the low 16 bits in target order: 0x1234 is written as 12 34 on a big-endian target
	 * and 34 12 on a little-endian one. Higher bits are dropped.
	 */
	public void writeMemory16(IExecutionContext execContext, IAddress writeAddress,
			long value) throws DebugException, MemoryException {
		byte[] data = new byte[2];
		final boolean bigEndian = isBigEndian(execContext, writeAddress);

		if (bigEndian) {
			data[1] = (byte) value;
			value >>>= 8;
			data[0] = (byte) value;
		} else {
			data[0] = (byte) value;
			value >>>= 8;
			data[1] = (byte) value;
		}

		writeMemory(execContext, writeAddress, data);
	}

	/**
	 * A terminating zero is appended before encoding, so the written bytes are the string plus one
	 * 0 byte; getBytes uses the platform default charset, so a non-ASCII character may take more
	 * than one byte.
	 */
	@Override
	public void writeString(IExecutionContext execContext, IAddress writeAddress,
			String string) throws DebugException, MemoryException {
		string += "\0";
		byte[] strB = string.getBytes();
		writeMemory(execContext, writeAddress, strB);
	}

	/**
	 * Writes the same bytes as writeString: the string in the default charset followed by one zero
	 * byte.
	 */
	public void writeNullTermString(IExecutionContext execContext, IAddress writeAddress,
			String str) throws MemoryException, DebugException {
		str += "\0";
		byte[] strB = str.getBytes();
		writeMemory(execContext, writeAddress, strB);
	}
	/**
	 * Stores the low 32 bits, shifting one byte at a time from the least significant end;
	 * big-endian places it last, little-endian first. 0x12345678 becomes 12 34 56 78 or 78 56 34
	 * 12.
	 */
	@Override
	public void writeMemory32(IExecutionContext execContext, IAddress writeAddress,
			long value) throws DebugException, MemoryException {
		byte[] data = new byte[4];
		final boolean bigEndian = isBigEndian(execContext, writeAddress);

		if (bigEndian) {
			data[3] = (byte) value;
			value >>>= 8;
			data[2] = (byte) value;
			value >>>= 8;
			data[1] = (byte) value;
			value >>>= 8;
			data[0] = (byte) value;
		} else {
			data[0] = (byte) value;
			value >>>= 8;
			data[1] = (byte) value;
			value >>>= 8;
			data[2] = (byte) value;
			value >>>= 8;
			data[3] = (byte) value;
		}

		writeMemory(execContext, writeAddress, data);
	}

	/**
	 * Packs every value into one buffer of 4 bytes per value and writes it with a single call;
	 * byte order is taken once, at the start address. An empty array writes nothing.
	 */
	public void writeMemory32(IExecutionContext execContext, IAddress startAddress,
			long[] memory) throws DebugException, MemoryException {
		if (memory.length > 0)// Empty array, do nothing
		{
			byte[] data = new byte[4 * memory.length];
			int index = 0;
			final boolean bigEndian = isBigEndian(execContext, startAddress);
			for (long value : memory) {
				if (bigEndian) {
					data[index + 3] = (byte) value;
					value >>>= 8;
					data[index + 2] = (byte) value;
					value >>>= 8;
					data[index + 1] = (byte) value;
					value >>>= 8;
					data[index + 0] = (byte) value;
				} else {
					data[index + 0] = (byte) value;
					value >>>= 8;
					data[index + 1] = (byte) value;
					value >>>= 8;
					data[index + 2] = (byte) value;
					value >>>= 8;
					data[index + 3] = (byte) value;
				}
				index += 4;
				startAddress.addOffset(4);
			}

			writeMemory(execContext, startAddress, data);
		}
	}

	/**
	 * Converts the whole long with ByteManipulator and, on a little-endian target, reverses the
	 * eight bytes before writing.
	 */
	@Override
	public void writeMemory64(IExecutionContext execContext, IAddress writeAddress,
			long value) throws DebugException, MemoryException {
		byte[] data = ByteManipulator.bytesFromLong(value);
		final boolean bigEndian = isBigEndian(execContext, writeAddress);

		if (!bigEndian) {
			ByteManipulator.reverseEndian(8, data);
		}

		writeMemory(execContext, writeAddress, data);
	}

	/**
	 * Like the 32-bit array write with eight bytes per value; all 64 bits of each value are
	 * stored.
	 */
	public void writeMemory64(IExecutionContext execContext, IAddress startAddress,
			long[] memory) throws DebugException, MemoryException {
		if (memory.length > 0) {
			byte[] data = new byte[8 * memory.length];
			int index = 0;
			final boolean bigEndian = isBigEndian(execContext, startAddress);
			for (long value : memory) {
				if (bigEndian) {
					data[index + 7] = (byte) value;
					value >>>= 8;
					data[index + 6] = (byte) value;
					value >>>= 8;
					data[index + 5] = (byte) value;
					value >>>= 8;
					data[index + 4] = (byte) value;
					value >>>= 8;
					data[index + 3] = (byte) value;
					value >>>= 8;
					data[index + 2] = (byte) value;
					value >>>= 8;
					data[index + 1] = (byte) value;
					value >>>= 8;
					data[index + 0] = (byte) value;
				} else {
					data[index + 0] = (byte) value;
					value >>>= 8;
					data[index + 1] = (byte) value;
					value >>>= 8;
					data[index + 2] = (byte) value;
					value >>>= 8;
					data[index + 3] = (byte) value;
					value >>>= 8;
					data[index + 4] = (byte) value;
					value >>>= 8;
					data[index + 5] = (byte) value;
					value >>>= 8;
					data[index + 6] = (byte) value;
					value >>>= 8;
					data[index + 7] = (byte) value;
				}
				index += 8;
				startAddress.addOffset(8);
			}

			writeMemory(execContext, startAddress, data);
		}
	}

	/**
	 * Tells whether data at this address in this context is big-endian; every read and write
	 * conversion and both fill methods rely on it.
	 */
	abstract protected boolean isBigEndian(IExecutionContext execContext, IAddress address)
			throws DebugException;
	
	/**
	 * Fills the range with repeated copies of pattern. All checks run before any write, so a
	 * refused request writes nothing.
	 */
	public void fillMemory(IUpdatableProgressMonitor monitor,
			IExecutionContext execContext, IAddressRange range, byte[] pattern, int accessWidth)
			throws DebugException {
		IMemoryManager memMgr = connection.getMemoryContext().getMemoryManager();
		List<MemoryTableProperties> props = memMgr.getProperties(range);

		List<IMemoryHandler> memHandlers = memMgr.getHandlerManager().getHandlers(
				range, IMemoryHandlerManager.MemoryOp.WRITE);

		// No property entries or no write handler for the range means nothing can write it, so the
		// request is refused, naming the start of the range.
		if (props.isEmpty() || memHandlers.isEmpty()) {
			throw new DebugException(Messages.MEMORY_WRITE_DENIED.format(range.getStart()));
		}

		// Checked before the write-permission loop, so a width mismatch is reported even when a
		// region is also read-only.
		checkAccessWidths(props, accessWidth);

		// Every region must both have a write-access setting and allow writes; a region with no
		// setting counts as denied, and the error names that region's start.
		for (MemoryTableProperties p : props) {
			IAddressRange r = p.getRange();
			if ((!p.hasWriteAccess()) || (!p.getWriteAccess())) {
				throw new DebugException(Messages.MEMORY_WRITE_DENIED.format(r.getStart()));
			}
		}

		// Progress is sized in bytes of the range, from getRangeLength; the finally block closes
		// the monitor even when the fill throws.
		monitor.start(getRangeLength(range));
		try {
			boolean bigendian = isBigEndian(execContext, range.getStart());

			// The pattern is also passed to FillOp as a number read in target order. Pattern
			// lengths 1, 2 and 4 are assembled; any other length gives 0.
			long value = getValueFromPattern(pattern, bigendian);

			FillOp fillOp = new FillOp(connection, monitor, this, pattern, value);
			fillOp.visitRange(execContext, range, memHandlers, props, accessWidth);
		} finally {
			monitor.done();
		}
	}

	/**
	 * Turns an expression value into a fill pattern of length bytes in target order, then uses the
	 * byte-array fill. For 0x11223344 with length 4 the pattern is 11 22 33 44 on a big-endian
	 * target and 44 33 22 11 on a little-endian one.
	 */
	public void fillMemory(IUpdatableProgressMonitor monitor,
			IExecutionContext execContext, IAddressRange range, IExpressionValue pattern, int length,
			int accessWidth) throws DebugException {
		long value = pattern.readTypedAsLong(execContext);
		boolean bigendian = isBigEndian(execContext, range.getStart());

		byte[] bytePattern;

		// Only lengths 1, 2, 4 and 8 are accepted; any other length, including 0, throws before
		// the alignment test, so that test never divides by zero.
		if (bigendian) {
			switch (length) {
			case 1:
				bytePattern = new byte[] { (byte) value };
				break;
			case 2:
				bytePattern = new byte[] { (byte) (value >> 8), (byte) value };
				break;
			case 4:
				bytePattern = new byte[] { (byte) (value >> 24), (byte) (value >> 16),
						(byte) (value >> 8), (byte) value };
				break;
			case 8:
				bytePattern = new byte[] { (byte) (value >> 56), (byte) (value >> 48),
						(byte) (value >> 40), (byte) (value >> 32), (byte) (value >> 24),
						(byte) (value >> 16), (byte) (value >> 8), (byte) value };
				break;
			default:
				throw new DebugException(Messages.FILL_SIZE_NOT_SUPPORTED.format(length));
			}
		} else {
			switch (length) {
			case 1:
				bytePattern = new byte[] { (byte) value };
				break;
			case 2:
				bytePattern = new byte[] { (byte) value, (byte) (value >> 8) };
				break;
			case 4:
				bytePattern = new byte[] { (byte) value, (byte) (value >> 8),
						(byte) (value >> 16), (byte) (value >> 24) };
				break;
			case 8:
				bytePattern = new byte[] { (byte) value, (byte) (value >> 8),
						(byte) (value >> 16), (byte) (value >> 24), (byte) (value >> 32),
						(byte) (value >> 40), (byte) (value >> 48), (byte) (value >> 56) };
				break;
			default:
				throw new DebugException(Messages.FILL_SIZE_NOT_SUPPORTED.format(length));
			}
		}

		// The start must be a multiple of the pattern length: a start of 0x1002 with length 4
		// leaves 2 and is refused, while 0x1004 passes.
		if ((range.getStart().getAddress() % length) != 0) {
			throw new DebugException(Messages.FILL_NOT_ALIGNED.format(range.getStart(), length));
		}

		fillMemory(monitor, execContext, range, bytePattern, accessWidth);
	}
	
	/**
	 * Counts both ends of the range: a start of 0x1000 and an end of 0x100F give 15 + 1 = 16
	 * bytes. A range with no end gives 0.
	 */
	protected long getRangeLength(IAddressRange range) throws AddressFormatException {
		long length = 0;
		IAddress top = range.getEnd();
		if (top != null) {
			length = top.offsetFrom(range.getStart()) + 1;
		}
		return length;
	}
	
	/**
	 * A 0 on either side means no constraint. With a request of 4, a region whose width is 2
	 * throws, while one whose width is 0 or unset is accepted.
	 */
	protected void checkAccessWidths(List<MemoryTableProperties> props, int accessWidth)
			throws DebugException {
		for (MemoryTableProperties p : props) {
			if ((0 != accessWidth) && (p.hasAccessWidth())) {
				long naccessWidth = p.getAccessWidth();
				if ((naccessWidth != 0) && (naccessWidth != accessWidth)) {
					throw new MemoryException(Messages.MEMORY_ACCESS_NOT_THE_SAME.format(
							accessWidth, naccessWidth));
				}
			}
		}
	}

	/**
	 * Reads a 1-, 2- or 4-byte pattern as an unsigned number in target order: the pattern 34 12 on
	 * a little-endian target gives 0x1234. Any other length returns 0.
	 */
	private long getValueFromPattern(byte[] pattern, boolean bigendian) {
		long value = 0;
		if (bigendian) {
			switch (pattern.length) {
			case 1:
				value = pattern[0] & 0xff;
				break;
			case 2:
				value = pattern[0] & 0xff;
				value = (value << 8) + (pattern[1] & 0xff);
				break;
			case 4:
				value = pattern[0] & 0xff;
				value = (value << 8) + (pattern[1] & 0xff);
				value = (value << 8) + (pattern[2] & 0xff);
				value = (value << 8) + (pattern[3] & 0xff);
				break;

			default:
				break;
			}
		} else {
			switch (pattern.length) {
			case 1:
				value = pattern[0] & 0xff;
				break;
			case 2:
				value = pattern[1] & 0xff;
				value = (value << 8) + (pattern[0] & 0xff);
				break;
			case 4:
				value = pattern[3] & 0xff;
				value = (value << 8) + (pattern[2] & 0xff);
				value = (value << 8) + (pattern[1] & 0xff);
				value = (value << 8) + (pattern[0] & 0xff);
				break;
			default:
				break;
			}
		}
		return value;
	}


}
