package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Formatter;

/**
 * Represents STM packet data with provision for 4, 8, 16, 32 and 64 bit data values.
 *
 */
public class NibbleData {
	protected int nibbleCount;
	protected byte data[]; // byte array of packed nibble values, two nibbles per byte

	/**
	 * Create a NibbleData object with references to packed nibble values from STM packet data.
	 * @param nibbleCount: number of nibbles
	 * @param data: reference to a byte array buffer containing the nibble values packed into bytes.
	 */
	@SuppressFBWarnings(value={"EI_EXPOSE_REP2"})
	public NibbleData(int nibbleCount, byte data[]) {
		// The array is kept by reference, not copied, so later writes by the caller show through
		// here.
		this.nibbleCount = nibbleCount;
		this.data = data;
	}
	
	/** 
	 * Find the number of data nibbles
	 * 
	 * @return  Number of data nibbles
	 */
	public int getNibbleCount() {
		return nibbleCount;
	}
	
	/** 
	 * Get a reference to the raw byte data
	 * 
	 * @return Reference to byte array
	 */
	@SuppressFBWarnings(value={"EI_EXPOSE_REP"})
	public byte[] getData() {return data;}
	
	/** 
	 * Get all of the data as nibbles in separate bytes.<br>
	 *
	 * @return Byte array with one nibble value per byte (high nibble of each full byte first)
	 */
	public byte[] getNibbleData() {
		// High nibble of each full byte comes first. Example: nibbleCount 3, data {0xAB, 0x0C}
		// gives {0xA, 0xB, 0xC}; an odd last nibble is taken from the low half of its byte.
		byte nibbles[] = new byte[nibbleCount];
		int bIdx = 0;
		int nIdx = 0;
		int bCount = nibbleCount / 2;
		while (bCount-- > 0) {
			nibbles[nIdx++] = (byte)((data[bIdx] >> 4) & 0xf);
			nibbles[nIdx++] = (byte)((data[bIdx] >> 0) & 0xf);
			bIdx++;
		}
		if (nIdx < nibbleCount) nibbles[nIdx] = (byte)((data[bIdx] >> 0) & 0xf);
		return nibbles;
	}
	
	/**
	 * @return 8-bit data value<br>
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public byte getWord8() {
		return getWord8(0);
	}
	
	/**
	 * Get byte at given index
	 * @param idxOffset: index of start byte
	 * @return 8-bit data value
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public byte getWord8(int idxOffset) {
		// idxOffset counts bytes, so its first nibble is 2 * idxOffset, which must fall below
		// nibbleCount.
		if ((data == null) || (2 * idxOffset >= nibbleCount)) throw new ArrayIndexOutOfBoundsException();
		return data[idxOffset];
	}
	
	/**
	 * @return 16-bit data value
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public int getWord16() {
		return getWord16(0);
	}
	
	/**
	 * Assemble and return 16-bit word from nibble data at given index
	 * @param idxOffset: index of start byte
	 * @return 16-bit data value
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public int getWord16(int idxOffset) {
		int nibblesLeft, result, tmpVal, shift;
		
		if ((data == null) || (2 * idxOffset >= nibbleCount)) throw new ArrayIndexOutOfBoundsException();
		nibblesLeft = nibbleCount - (2 * idxOffset);
		result = shift = 0;
		// Bytes are little-endian and reading stops when nibbles run out: data {0x34, 0x12} with 4
		// nibbles gives 0x1234, with 2 nibbles gives 0x34.
		while ((shift < 2) && (nibblesLeft > 0)) {
			// The & 0xff mask stops a negative byte from setting the high bits of result.
			tmpVal = data[idxOffset++] & 0xff;
			result |= (tmpVal << (8 * shift++));
			nibblesLeft -= 2;
		}
		return result;
	}
	
	/**
	 * @return 32-bit data value, may have data removed from high-order bytes
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public int getWord32() {
		return getWord32(0);
	}
	
	/**
	 * Assemble and return 32-bit word from nibble data at given index
	 * @param idxOffset: index of start byte
	 * @return 32-bit data value, may have data removed from high-order bytes
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public int getWord32(int idxOffset) {
		int nibblesLeft, result, tmpVal, shift;
		
		if ((data == null) || (2 * idxOffset >= nibbleCount)) throw new ArrayIndexOutOfBoundsException();
		nibblesLeft = nibbleCount - (2 * idxOffset);
		result = shift = 0;
		while ((shift < 4) && (nibblesLeft > 0)) {
			tmpVal = data[idxOffset++] & 0xff;
			// A fourth byte of 0x80 or more lands in the sign bit, so the returned int can be
			// negative.
			result |= (tmpVal << (8 * shift++));
			nibblesLeft -= 2;
		}
		return result;
	}
	
	/**
	 * 
	 * @return 64-bit data value
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public long getWord64() {
		return getWord64(0);
	}
	
	/**
	 * Assemble and return 64-bit word from nibble data at given index
	 * @param idxOffset: index of start byte
	 * @return 64-bit data value, may have data removed from high-order bytes
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public long getWord64(int idxOffset) {
		int nibblesLeft, shift;
		long tmpVal, result;
		
		if ((data == null) || (2 * idxOffset >= nibbleCount)) throw new ArrayIndexOutOfBoundsException();
		nibblesLeft = nibbleCount - (2 * idxOffset);
		result = 0;
		shift = 0;
		while ((shift < 8) && (nibblesLeft > 0)) {
			// tmpVal is a long so shifts up to 56 bits work; an int shift would wrap modulo 32.
			tmpVal = data[idxOffset++] & 0xff;
			result |= (tmpVal << (8 * shift++));
			nibblesLeft -= 2;
		}
		return result;
	}

	/**
	 * Return a string representation of this packet's data.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(128);
		// The Formatter writes straight into str, so format output and appends share one buffer.
		Formatter fmt = new Formatter(str);
		// Counts of 16, 8, 4, 2 and 1 nibbles print as a single hex value; any other count is
		// listed nibble by nibble.
		switch (nibbleCount) {
		case 16:
			fmt.format("0x%016X", getWord64()); break; //$NON-NLS-1$
		case 8:
			fmt.format("0x%08X", getWord32()); break; //$NON-NLS-1$
		case 4: 
			fmt.format("0x%04X", getWord16()); break; //$NON-NLS-1$
		case 2:
			fmt.format("0x%02X", getWord8()); break; //$NON-NLS-1$
		case 1:
			fmt.format("0x%1X", getWord8()); break; //$NON-NLS-1$
		default: // unknown case, fall back on dumping as nibbles
			for (int idx  = 0; idx < nibbleCount; ++idx) {
				// str starts empty, so the separator goes only between items.
				if (str.length() > 0) str.append(", "); //$NON-NLS-1$
				// Nibble idx comes from byte idx / 2, low half for even idx and high half for odd.
				fmt.format("%X", (data[idx / 2] >> (4 * (idx & 1))) & 0x0f); //$NON-NLS-1$
			}
			break;
		}
		fmt.close();
		return str.toString();
	}
}
