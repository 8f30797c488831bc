package com.belbelio.debug.core.engine.image.imagewriter;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.image.IImageWriter;
import com.belbelio.debug.core.interfaces.image.ImageException;
import com.belbelio.util.HexNumberHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Write out a Verilog VMEM formatted image file.
 * 
 * <ul>
 * <li> @<starting address> 
 *      Each block starts with an "@" record holding the hex start address
 *      of the block, with no white space between the @ and the address.
 * <li> The block data follows as rows of hex encoded bytes.
 * </ul>
 */
@SuppressWarnings("nls")
public class VerilogImageWriter implements IImageWriter {
	
	// Table for generating hex ASCII characters
	static final byte[] HEX_CHAR_TABLE = {
	    (byte)'0',   (byte)'1',   (byte)'2',   (byte)'3',
	    (byte)'4',   (byte)'5',   (byte)'6',   (byte)'7',
	    (byte)'8',   (byte)'9',   (byte)'a',   (byte)'b',
	    (byte)'c',   (byte)'d',   (byte)'e',   (byte)'f'
	};
	

	/**
	 * Each data row holds up to 16 bytes, so a 40-byte block prints rows of 16, 16 and 8 bytes,
	 * that is 32, 32 and 16 hex digits.
	 */
	private static final int MAX_REC_LENGTH = 16; // row size in bytes
	private PrintStream stream;
	
	@Override
	public void openFile(File file, boolean isCumulativeOutputRequested)
			throws IOException, ImageException {
		// Cumulative output is refused before the FileOutputStream is created, so an existing file
		// is not truncated by a rejected request.
		if (isCumulativeOutputRequested) {
			throw new ImageException(Messages.UNABLE_TO_APPEND);
		}

		stream = new PrintStream(new FileOutputStream(file));
	}
	
	@Override
	public void closeFile() throws IOException {
		// openFile must have succeeded first; until then stream is null.
		stream.close();
		if (stream.checkError()) {
			throw new IOException("Unable to write image file");
		}
	}
	
	@Override
	public void writeHeader(ByteOrder byteOrder) {
		// Header isn't supported
	}

	@Override
	public void writeBlock(IAddress blockAddress, byte[] binData)
			throws AddressFormatException {
		
		// Output a single "@" start address record followed by the block
		// as rows of data.
		
		IAddress rowAddress = blockAddress;
		byte[] data = binData;
		
		// The first two characters of the helper's result are dropped so that "@" is followed
		// directly by the hex digits.
		String hexAddr = HexNumberHelper.longToHexString(rowAddress.getAddress(), 8).substring(2);
		stream.println("@" + hexAddr);

		int irow = 0;
		// An empty block still prints its "@" record but no data rows.
		while (irow < data.length) {
			int endOffset = irow + MAX_REC_LENGTH;
			if (endOffset > data.length) {
				endOffset = data.length;
			}

			writeDataRecord(hexAddr, irow, endOffset, data);
			irow += MAX_REC_LENGTH;
			rowAddress = rowAddress.addOffset(MAX_REC_LENGTH);
			hexAddr = HexNumberHelper.longToHexString(rowAddress.getAddress(), 8).substring(2);
		}
	}

	/**
	 * Writes a standard data record of the data range passed in
	 * 
	 * @param address
	 *            The target starting address, in hex, of the data record
	 * @param startOffset
	 *            The byte num of the data to start the write on
	 * @param endOffset
	 *            The byte num of the data to end the write before
	 * @param data
	 *            The data of the data record
	 */
	public void writeDataRecord(String address, int startOffset, int endOffset,
			byte[] data) {
		int length = endOffset - startOffset;
		byte[] newData = new byte[length];
		System.arraycopy(data, startOffset, newData, 0, length);
		writeRawData(newData);
	}
	
	public void writeRawData(byte[] data) {
		byte[] rawRecord = new byte[data.length * 2];

		int index = 0;
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			// Masking maps a negative byte into 0..255 so both table indexes stay within 0..15;
			// byte 0xA5 (-91) becomes 165, giving 'a' then '5'.
			int v = b & 0xFF;
			rawRecord[index++] = HEX_CHAR_TABLE[v >>> 4];
			rawRecord[index++] = HEX_CHAR_TABLE[v & 0xF];
		}
		String strData;
		try {
			strData = new String(rawRecord, "ASCII");
			// Rows are upper-cased, so byte 0xA5 prints as "A5".
			stream.println(strData.toUpperCase());
		} catch (UnsupportedEncodingException e) {
			// ASCII is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new IllegalStateException("Unable to find ascii encoding");
		}
	}

	@Override
	public void writeFooter() {
		/*
		 * Footer isn't supported
		 */
	}
}
