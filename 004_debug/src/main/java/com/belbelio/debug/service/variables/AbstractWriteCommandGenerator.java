package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.types.TypeService;
import com.belbelio.debug.service.variables.writecommand.IWriteCommandGenerator;
import com.belbelio.debug.service.variables.writecommand.WriteState;
import com.belbelio.util.ByteManipulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generate write commands using optimum access block size.
 */
public abstract class AbstractWriteCommandGenerator implements IWriteCommandGenerator {

	/** 
	 * The size in bits of the data to write, given by the type size.
	 */
	protected int dataSize;
	/**
	 * The size in bits of the location's container.
	 */
	protected long locSize;
	/**
	 * The bit offset.
	 */
	protected long offset;
	/**
	 * The number of bits written to the current location.
	 */
	protected int locWritten;

	/**
	 * Generate commands
	 * 
	 * @param state The write state information.
	 * @param location The write location.
	 * @return The generated commands.
	 * @throws DebugException For an error.
	 */
	@Override
	public List<String> generateCommand(WriteState state, Location location) throws DebugException {

		// The result holds up to three commands in this order: a leading partial write up to the
		// next block boundary, one run of whole blocks, and a trailing partial write.
		List<String> result = new ArrayList<String>();
		/* 
		 * We may not want to write all the data (we may have a larger type than the area of memory to write)
		 */
		dataSize = (int) new TypeService(null).getSize(state.variable.getType());
		locSize = location.getContainerSize();
		offset = location.getOffset();
		locWritten = 0;
		// before() is called once dataSize, locSize and offset are set, so a subclass can read
		// them.
		before(state, location);
		// Get the bit offset to the next alignment
		if (offset != 0) {
			// Example: 32-bit blocks, offset 8, 40 data bits left and a 64-bit container give
			// min(24, 40, 64) = 24 bits, which fills the block up to its boundary.
			int partialCount = min(getBlockSize() - offset, dataSize - state.written, locSize
					- locWritten);
			result.add(writePartial(state, location, partialCount));
		}
		// Handle full block
		if (locSize - locWritten >= getBlockSize() && dataSize - (state.written + locWritten) >= getBlockSize()) {
			StringBuilder sb = new StringBuilder();
			// Example: 64 container bits and 72 data bits left with 32-bit blocks give min(2, 2) =
			// 2 blocks. The last 8 bits go to the trailing partial write.
			int blockCount = min((locSize - locWritten) / getBlockSize(),
					(dataSize - (state.written + locWritten)) / getBlockSize());
			sb.append(writeCompletePrefix(state, location));
			for (int i = 0; i < blockCount; i++) {
				byte b[] = extractBits(state.data, state.written + locWritten, getBlockSize());
				sb.append(writeCompleteBodyElement(state, location, b));
				// Advancing locWritten per block makes the next extraction read the following
				// bits.
				locWritten += getBlockSize();
			}
			sb.append(writeCompleteSuffix(state, location));
			result.add(sb.toString());
		}
		// Handle the remaining bits
		int remaining = min(locSize - locWritten, dataSize - (state.written + locWritten));
		if (remaining > 0)
			result.add(writePartial(state, location, remaining));
		// state.written changes only here, so during this call positions are state.written +
		// locWritten.
		state.written += locWritten;
		return result;
	}

	/**
	 * Masks bits out of a bit field at an offset, in preparation for
	 * putting them into a write at an offset.

	 * @param state The write state information.
	 * @param location The write location.
	 * @param bitCount The number of bits to write
	 * @return The fielded write command.
	 * 
	 * @throws AddressFormatException For an invalid address
	 * 
	 */
	private String writePartial(WriteState state, Location location, int bitCount)
			throws AddressFormatException {

		// lzc is the bit position inside the current block where this field starts. For example,
		// offset 8 with 32-bit blocks gives 8.
		int lzc = (int) (offset + locWritten) % getBlockSize();
		byte[] data = extractBits(state.data, state.written + locWritten, bitCount);
		data = ByteManipulator.shiftArrayRightWithZeroPadding(data, lzc);

		// Pad array out to block size (round up)
		if (data.length != (getBlockSize() + 7) / 8) {
			// The buffer is padded to whole bytes for one block. For example, a 12-bit block needs
			// (12 + 7) / 8 = 2 bytes.
			data = Arrays.copyOf(data, (getBlockSize() + 7) / 8);
		}

		// Align the array to the bottom of the block if size is not multiple of 8
		if (getBlockSize() % 8 != 0)
		{
			// The data is left aligned in whole bytes, so it is moved down by the unused bits. A
			// 12-bit block shifts by 4.
			ByteManipulator.shiftArrayRight(data, 8 - getBlockSize() % 8);
		}

		byte[] mask = ByteManipulator.createBitMask(bitCount, lzc, getBlockSize());
		ByteManipulator.not(mask);

		// Zero high bits
		if (getBlockSize() % 8 != 0)
		{
			// Only the low blockSize % 8 bits of the first byte belong to the block. A 12-bit
			// block keeps the mask 0x0F in byte 0.
			mask[0] &= (1<<(getBlockSize() % 8)) - 1;
		}
		String result = writePartial(state, location, data, mask);
		// locWritten advances only after the command is built, because lzc and the extraction use
		// its old value.
		locWritten += bitCount;
		return result;
	}

	/**
	 * Extract a bit field
	 * 
	 * @param bytes The source data
	 * @param offset The bit offset of the field
	 * @param length The number of bits in the field
	 * @return The field, left aligned
	 */
	public static byte[] extractBits(byte[] bytes, int offset, int length)
	{
		// The end bit passed here is inclusive, hence the - 1.
		byte[] result = ByteManipulator.extractBitRange(bytes, offset, offset + length - 1);

		if (offset % 8 != 0) {
			// A field that starts mid-byte is shifted so it begins at the top of byte 0. It can
			// span one byte more than it needs, which the copy trims. For example, offset 5 and
			// length 8 cover 2 bytes and are trimmed to 1.
			ByteManipulator.shiftArrayLeft(result, offset % 8);
			int resultByteLength = (length + 7) / 8;
			if (result.length > resultByteLength) {
				result = Arrays.copyOf(result, resultByteLength);
			}
		}

		// Zero unused low bits of the last byte
		if (length % 8 != 0)
		{
			// Example: length 3 gives the mask 0xE0, which keeps the top three bits of the last
			// byte.
			int mask = (((1 << (length % 8)) - 1) << (8 - (length % 8)));
			result[result.length - 1] &= mask;
		}
		return result;
	}

	/**
	 * Min of all.
	 * 
	 * @param first The first value
	 * @param others The other values
	 * @return The smallest value
	 */
	static int min(long first, long... others) {
		// The comparison is done in long and the result is cast to int, so a value above
		// Integer.MAX_VALUE would wrap.
		long min = first;
		for (int i = 0; i < others.length; i++) {
			if (others[i] < min)
				min = others[i];
		}
		return (int) min;
	}
}
