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
 * This implements a class that handles writing images into a file matching the S-record file
 * format.
 */
public class Motorola32ImageWriter implements IImageWriter {
    
    /**
     * used as a lookup table for converting nibbles into hex characters, where hex character
     * is the byte equivalent of an ASCII character in the range [a-f0-9]
     */
    static final byte HEX_CHAR_TABLE[] =
    {(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
     (byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'};
    
    // every line has a maximum of 16 bytes on a line
    private static final int MAX_REC_LENGTH = 16;
    
    // the PrintStream object used for the writing of the files
    private PrintStream stream;

    // the eight hex digit start address of the first block written, used by the S7 record
    private String firstBlockAddress;

    @Override
    public void openFile(File file, boolean append) throws IOException, ImageException {
        
        if (append == true) {
            throw new ImageException(Messages.UNABLE_TO_APPEND);
        }    
        // Appending is refused, so each file is written from the start.
        stream = new PrintStream(new FileOutputStream(file));        
        firstBlockAddress = null;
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
     * Writes S3 data records of up to 16 bytes with 32-bit addresses; the single S7 record is
     * written by writeFooter. Each address string must be eight hex digits.
     */
    @Override
    public void writeBlock(IAddress address, byte[] data) throws AddressFormatException {      
        
        // the 8 hex digits of the address, without the 0x prefix
        String lBytes = HexNumberHelper.longToHexString(address.getAddress(), 8).substring(2);
        // Kept from the first block of the file, so the S7 record carries its start address.
        if (firstBlockAddress == null) {
            firstBlockAddress = lBytes;
        }

        // data might not be an even multiple of MAX_REC_LENGTH long
        final int length = data.length;
        int startOffset = 0;
        while (startOffset < length) {
            int endOffset = startOffset + MAX_REC_LENGTH;
            if (startOffset + MAX_REC_LENGTH > length) {
                // This reduces to length, leaving a short final record; 40 bytes give records of
                // 16, 16 and 8.
                endOffset = startOffset + (length - startOffset);    
            }
            writeDataRecord(lBytes, startOffset, endOffset, data);

            // Advances by a full record each time; only the final record can be short.
            address = address.addOffset(MAX_REC_LENGTH);
            lBytes = HexNumberHelper.longToHexString(address.getAddress(), 8).substring(2);
            
            startOffset = endOffset;
        }
    }

    @Override
    public void writeFooter() {
        if (firstBlockAddress == null) {
            return;
        }
        // S7 termination record holding the start address of the first block
        writeRawData(new byte[]{(byte) 5, (byte) Integer.parseInt(firstBlockAddress.substring(0, 2), 16),
                                (byte) Integer.parseInt(firstBlockAddress.substring(2, 4), 16),
                                (byte) Integer.parseInt(firstBlockAddress.substring(4, 6), 16),
                                (byte) Integer.parseInt(firstBlockAddress.substring(6, 8), 16)}, "S7");
    }

    /**
     * Writes the data in bytes and a checksum immediately into the output stream as an S-record.
     * @param data data to be output
     * @param recordType the record type to be used. 
     */
    public void writeRawData(byte[] data, String recordType) {

        // this is the content of the record, each value becomes two ascii characters
        byte[] hex = new byte[2 * data.length];
        int index = 0;
        int sum = 0;

        for (int i = 0; i < data.length; ++i) {
            byte b = data[i];

            // get a value in the range of 0-255 for the byte
            int v = b & 0xFF;

            // push the correct character for the MSB nibble
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];

            // push the correct character for the LSB nibble
            hex[index++] = HEX_CHAR_TABLE[v&0x0F];

            // Signed bytes are summed; ~sum & 0xFF depends only on the low 8 bits.
            sum += b;
        }

        // this is one's complement of sum of all the data fields
        byte checksum = (byte) (~sum & 0xFF);

        try {
            // The table yields only ASCII characters, and toUpperCase below turns the hex digits
            // to uppercase.
            final String strData = new String(hex, "ASCII");

            // For example, S7 for address 0x00000000 is bytes 05 00 00 00 00, which sum to 5,
            // giving checksum 0xFA. Only the last two hex digits are kept.
            final String strChecksum = HexNumberHelper.longToHexString(checksum, 2);

            // write the checksum and data into the file
            stream.println(recordType + strData.toUpperCase() + strChecksum.substring(strChecksum.length() - 2));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unable to find ascii encoding");
        }
    }

    /**
     * Writes out an S3 data record to the output stream in the correct format.
     *
     * @param address the 32-bit address of the data as eight hex characters
     * @param startOffset the index into the data where this record begins from
     * @param endOffset the index into the data where this record ends, 1 from the last character of the record
     * @param data the memory buffer being output to the data record
     */
    public void writeDataRecord(String address, int startOffset, int endOffset, byte[] data) {
        // The count len + 5 covers 4 address bytes, len data bytes and the checksum, so 16 data
        // bytes give 0x15. The array has no checksum slot because writeRawData appends it.
        final int len = endOffset - startOffset;

        // byte count, 4 address bytes, then the data
        byte[] dataToWrite = new byte[len + 5];

        // byte count: address, data and checksum bytes
        dataToWrite[0] = (byte) (len + 5);

        // MSB of the bytes we are writing
        dataToWrite[1] = (byte) Integer.parseInt(address.substring(0, 2), 16);
        // second byte of the bytes we are writing
        dataToWrite[2] = (byte) Integer.parseInt(address.substring(2, 4), 16);
        // third byte of the bytes we are writing
        dataToWrite[3] = (byte) Integer.parseInt(address.substring(4, 6), 16);
        // LSB of the bytes we are writing
        dataToWrite[4] = (byte) Integer.parseInt(address.substring(6, 8), 16);
        // Data starts after the count and the four address bytes.
        System.arraycopy(data, startOffset, dataToWrite, 5, len);
        
        writeRawData(dataToWrite, "S3");
    }
}
