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
 * This implements a class that handles writing images into a file matching the 32-bit Intel HEX file
 * format.
 */
public class Intel32ImageWriter implements IImageWriter {

    /**
     * used as a lookup table for converting nibbles into hex characters, where hex character
     * is the byte equivalent of an ASCII character in the range [a-f0-9]
     */
    static final byte HEX_CHAR_TABLE[] = {
        (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
    };

    // every line has a maximum of 16 bytes on a line
    private static final int MAX_REC_LENGTH = 16;
    
    // the PrintStream object used for the writing of the files
    private PrintStream stream;

    @Override
    public void openFile(File file, boolean append) throws IOException, ImageException {
        if (append == true) {
            throw new ImageException(Messages.UNABLE_TO_APPEND);
        }
        // Appending is refused, so each file is written from the start.
        stream = new PrintStream(new FileOutputStream(file));
    }

    @Override
    public void closeFile() throws IOException {
        stream.close();
        if (stream.checkError()) {
            throw new IOException("Unable to write image file");
        }
    }

    // no header is written for this format
    @Override
    public void writeHeader(ByteOrder byteOrder) {
    }

    /**
     * Each block starts with an extended linear address record holding its upper 16 address bits,
     * followed by data records of up to 16 bytes.
     */
    @Override
    public void writeBlock(IAddress address, byte[] data) throws AddressFormatException {
        
        // hex string of the address with a 0x prefix, padded to 8 digits
        String hexAddr = HexNumberHelper.longToHexString(address.getAddress(), 8);

        // the top 16 bits of the address, written as an extended linear address record
        String ULBA = hexAddr.substring(2, 6);

        // record body: byte count, 16-bit address, record type, data
        byte[] bs = new byte[6];

        // the byte count for this record is 2
        bs[0] = 2;
        // the address field is 0000
        bs[1] = 0;
        bs[2] = 0;
        // 04 is the extended linear address record type
        bs[3] = 4;

        // the first two characters are the MSB and the two subsequent are the LSB for the ULBA
        bs[4] = (byte) Integer.parseInt(ULBA.substring(0, 2), 16);
        // For address 0x20001000, ULBA is 2000, so these bytes are 0x20 and 0x00.
        bs[5] = (byte) Integer.parseInt(ULBA.substring(2, 4), 16);

        // writes the record immediately into the output stream
        writeRawData(bs);

        // writes out all of the data records; data might not be an even multiple of MAX_REC_LENGTH long
        final int length = data.length;      
        int startOffset = 0;
        while (startOffset < length) {
            int endOffset = startOffset + MAX_REC_LENGTH;
            // the final record may be shorter than MAX_REC_LENGTH
            if (startOffset + MAX_REC_LENGTH > length) {
                // This reduces to length, so a 40-byte block gives records of 16, 16 and 8 bytes.
                endOffset = startOffset + (length - startOffset);
            }
            // output a record containing data[startOffset to endOffset] at the lower 16 bits of the address
            writeDataRecord(hexAddr.substring(6, 10), startOffset, endOffset, data);
            // The address advances by a full record each time; only the last record can be short.
            // A new extended linear address record is written when the upper 16 bits change.
            address = address.addOffset(MAX_REC_LENGTH);
            hexAddr = HexNumberHelper.longToHexString(address.getAddress(), 8);
            if (endOffset < length && !hexAddr.substring(2, 6).equals(ULBA)) {
                ULBA = hexAddr.substring(2, 6);
                bs[4] = (byte) Integer.parseInt(ULBA.substring(0, 2), 16);
                bs[5] = (byte) Integer.parseInt(ULBA.substring(2, 4), 16);
                writeRawData(bs);
            }
            startOffset = endOffset;
        }
    }

    @Override
    public void writeFooter() {
        // End-of-file record: count 00, address 0000, type 01, checksum FF.
        stream.println(":00000001FF");
    }

    /**
     * Writes the data in bytes and a checksum immediately into the output stream as an Intel HEX record.
     *
     * @param data The byte data to be output to the file
     */
    public void writeRawData(byte[] data) {
        // this is the content of the record, each value becomes two ascii characters
        byte[] hex = new byte[2 * data.length];
        int index = 0;
        int sum = 0;

        int i = 0;
        while (i < data.length) {
            byte b = data[i];

            // get a value in the range of 0-255 for the byte
            int v = b & 0xFF;

            // push the correct character for the MSB nibble
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];

            // push the correct character for the LSB nibble
            hex[index++] = HEX_CHAR_TABLE[v & 0x0F];

            // Signed bytes are summed; only the low 8 bits of the sum affect the checksum.
            sum += b;
            ++i;
        }
        // two's complement of the sum of all the bytes
        byte checksum = (byte) (sum % 256 * 255);

        try {
            // The table yields only ASCII characters, and toUpperCase below turns the hex digits
            // to uppercase.
            String strData = new String(hex, "ASCII");
            // For example, bytes 02 00 00 04 20 00 sum to 0x26, giving checksum 0xDA. Only the
            // last two hex digits are kept.
            String strChecksum = HexNumberHelper.longToHexString(checksum, 2);

            // write the checksum and data into the file
            stream.println(":" + strData.toUpperCase() + strChecksum.substring(strChecksum.length() - 2));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unable to find ascii encoding");
        }
    }

    /**
     * Writes out a data record to the output stream in the correct format. The record address is the lower 16 bits
     * of the address of the data.
     *
     * @param address the lower 16 bits of the address as four hex characters
     * @param startOffset the index into the data where this record begins from
     * @param endOffset the index into the data where this record ends, 1 from the last character of the record
     * @param data the memory buffer being output to the data record
     */
    public void writeDataRecord(String address, int startOffset, int endOffset, byte[] data) {
        // record layout: byte count, 16-bit address, record type 00, data
        //:0010180004ED0EDD4C4522000C0E1880334FA7018850874CA485030C79040CF5

        final int length = endOffset - startOffset;

        // Four leading bytes (count, address high, address low, record type) come before the data;
        // writeRawData appends the checksum.
        byte[] dataToWrite = new byte[length + 4];
        // number of bytes that will go on this line
        dataToWrite[0] = (byte) length;

        // address must be exactly four hex characters, as produced by hexAddr.substring(6, 10).
        dataToWrite[1] = (byte) Integer.parseInt(address.substring(0, 2), 16);
        dataToWrite[2] = (byte) Integer.parseInt(address.substring(2, 4), 16);
        // Record type 00 marks a data record.
        dataToWrite[3] = 0;
        
        System.arraycopy(data, startOffset, dataToWrite, 4, length);
        
        writeRawData(dataToWrite);
    }
}
