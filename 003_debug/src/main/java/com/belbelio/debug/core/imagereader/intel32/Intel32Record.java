package com.belbelio.debug.core.imagereader.intel32;

import com.belbelio.debug.core.imagereader.AbstractHexRecord;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.asciihex.RecordParseException;

/**
 * One line of an Intel hex file: ':' followed by length, offset, type, data and checksum, all as
 * hex digit pairs.
 */
public class Intel32Record extends AbstractHexRecord {

	/**
	 * Type publically accessable contants
	 */
	public static final int TYPE_DATA = 0, TYPE_EOF = 1, TYPE_EXTENDED_SEGMENT_ADDRESS = 2, TYPE_START_SEGMENT_ADDRESS = 3, TYPE_EXTENDED_LINEAR_ADDRESS = 4, TYPE_START_LINEAR_ADDRESS = 5;

	/**
	 * Data fields
	 */
	private long absDataAddress, dataLength;
	private int type;
	private long loadOffset;
	private byte checksum;
	private byte[] data;

	public Intel32Record() {
	}

	@Override
	public byte[] getData() {
		// A copy is returned so callers cannot change the record's parsed data.
		return data.clone();
	}

	public int getType() {
		return type;
	}

	public long getLoadOffset() {
		return loadOffset;
	}

	public byte getChecksum() {
		return checksum;
	}

	@Override
	public long getDataLength() {
		return dataLength;
	}

	/**
	 * Parse a data record line from a hex file, extracting the various fields. Sets the record attributes if no errors found.
	 *
	 * @param record
	 *            A String containing a data record from a hex file
	 * @exception RecordParseException
	 *                if will occur if parseData finds a parsing error in the input <code>Record</code> data.
	 */
	@Override
	public void parseRecord(String record) throws RecordParseException {
		this.rawRecord = record;

		// 11 characters is the smallest valid record: ':' plus 2 length, 4 offset, 2 type and 2
		// checksum digits, with no data.
		if (rawRecord.length() < 11) {
			throw new RecordParseException(Messages.REC_TO_SHORT);
		}

		if (!rawRecord.substring(0, 1).equals(":")) { //$NON-NLS-1$
			throw new RecordParseException(Messages.INVALID_REC_START);
		}

		checksum = getHexByte(rawRecord.length() - 2);
		dataLength = getHexNumber(1, 2);
		loadOffset = getHexNumber(3, 4);
		type = (int) getHexNumber(7, 2);
		// Only types 0 to 5 are accepted.
		if (type > 5) {
			throw new RecordParseException(Messages.INVALID_REC_TYPE.format(Integer.valueOf(type)));
		}

		// The declared length is enforced only for data records. Other types may carry any number
		// of data digits.
		if (rawRecord.length() != 11L + dataLength * 2 && type == TYPE_DATA) {
			throw new RecordParseException(Messages.WRONG_LENGTH_REC.format(Long.valueOf(11L + dataLength * 2), Integer.valueOf(rawRecord.length())));
		}

		// The checksum covers every digit pair between ':' and the checksum itself.
		byte calcChecksum = calculateChecksum();

		if (calcChecksum != checksum) {
			throw new RecordParseException(Messages.INVALID_CHECKSUM.format(Byte.valueOf(calcChecksum), Byte.valueOf(checksum)));
		}

		data = parseData(9);
	}

	private byte calculateChecksum() throws RecordParseException {
		int sum = 0;

		for (int index = 1; index < rawRecord.length() - 2; index = index + 2) {
			sum += getHexNumber(index, 2);
		}

		// (sum % 256) * 255 is the two's complement of the low byte of the sum. For example,
		// ":0300300002337A1E" sums to 0xE2, which gives 0x1E.
		return (byte) (sum % 256 * 255L);
	}

	/**
	 * Interprets the data bytes of this <code>Record</code> as a big-endian address.
	 *
	 * @return the address formed from the data bytes of this <code>Record</code>.
	 * @exception RecordParseException
	 *                if the data cannot be interpreted as an address.
	 */
	public long getDataAs32BitAddress() throws RecordParseException {
		try {
			long result = 0;
			// The bytes are combined big-endian. For example, data 08 00 gives 0x0800.
			for (byte element : data) {
				result = (result << 8) + (element & 0xFF);
			}
			return result;
		}
		catch (NumberFormatException e) {
			throw new RecordParseException(Messages.INVALID_ADDRESS);
		}
	}

	@Override
	public long getAbsDataAddress() {
		return absDataAddress;
	}

	@Override
	public void setAbsDataAddress(long absDataAddress) {
		this.absDataAddress = absDataAddress;
	}
}
