package com.belbelio.debug.core.imagereader.verilogvhx;

import com.belbelio.debug.core.imagereader.AbstractHexParser;
import com.belbelio.debug.core.imagereader.AbstractHexRecord;
import com.belbelio.debug.core.imagereader.EmptyFileException;
import com.belbelio.debug.core.imagereader.FileFormatException;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.asciihex.RecordParseException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The Class VerilogParser.
 */
public class VerilogParser extends AbstractHexParser {

  /** The linecount. */
  private int  linecount    = 1;

  /** The address. */
  private long address      = 0;

  /** The stream progress. */
  private long streamProgress = 0;

  /**
   * Constructor.
   *
   * @param loadOffset
   *          the load offset
   */
  public VerilogParser(IAddress loadOffset) throws PropertyException, DebugException {
    // loadOffset is added to the address of every hex data record. It is not added to the running
    // address.
    super(loadOffset);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.belbelio.debug.core.imagereader.AbstractHexParser#createRecordList(java
   * .io.InputStream)
   */
  @Override
  protected void createRecordList(InputStream fileInputStream) throws IOException, FileFormatException,
                                                             EmptyFileException {
    // linecount, address and streamProgress are not reset here, so a second call continues from
    // the values left by the first.
    BufferedReader is = openStream(fileInputStream);

    String rawRecord = null;

    // each loop is considered a Record, even though
    // a line could contain multiple records
    while ((rawRecord = is.readLine()) != null) {
      processRecord(rawRecord);
      // Counts every physical line, including blank and comment-only lines, so error messages give
      // the real file line. It starts at 1.
      linecount++;

      // This is an estimate. The BufferedReader reads ahead, so the bytes consumed can run ahead
      // of the line just parsed.
      streamProgress = getStreamLength() - fileInputStream.available();
    }
  }

  /**
   * Processes record.
   *
   * @param rawRecord
   *          the raw record
   *
   * @throws FileFormatException
   *           the file format exception
   */
  private void processRecord(String rawRecord) throws FileFormatException {
    // After this sequence, "@00010000 FFFFFFFE // x" becomes "@00010000FFFFFFFE". All whitespace
    // characters, including tabs, are removed.
    rawRecord = rawRecord.trim();
    rawRecord = stripComments(rawRecord);
    rawRecord = stripWhitespace(rawRecord);

    // a rawRecord could be made up of multiple records
    // get out if the rawRecord is zero length
    if (rawRecord.length() == 0) {
      // Blank and comment-only lines create no record and leave the running address unchanged.
      return;
    }

    VerilogRecord record = (VerilogRecord)createRecord();
    try {

      record.parseRecord(rawRecord);
      // The file position recorded is the line number, not a byte offset.
      record.setFilePosition(linecount);

      // if the record is an address set current record address
      if (record.getType() == VerilogRecord.TYPE_ADDRESS) {
        // set the address to the value stored in the address record
        address = record.getAbsDataAddress();

        /*
         * If the record contains both address and hex information we will have
         * missed parsing the hex data. This processRecord method will do that for
         * us, recursively.
         */
        // Example: @00010000 FFFFFFFE EFFFFFFF 0E1EBFCA BFC6BFC2
        // FCBFCABF BEBFDA0E 00003200 9E9FFEDC DFCBBBCA BFCBFE9F
        // 97BA96AD CADFCBBB CABFCBB3 A2BAA0A3 ADBAA6A6 2E32312E 0008...
        if (rawRecord.length() > 8) {
          // With spaces removed, '@' plus eight hex digits fill indices 0 to 8, so any data starts
          // at index 9. For "@00010000FFFFFFFE", "FFFFFFFE" is parsed as one data record at
          // 0x10000.
          rawRecord = rawRecord.substring(9);
          processRecord(rawRecord);
        }
      }
      else if (record.getType() == VerilogRecord.TYPE_HEX_DATA) {
        // For hex data set the records address based on the current
        // offsets and the program files currentAddress
        record.setAbsDataAddress(address + getLoadOffset());

        // increment the current address with the length of the hex data
        address = address + record.getDataLength();

        // add the record to the supplied list
        insertRecordIntoList(record);
      }
    } catch (RecordParseException e) {

      // could not parse the data for the supplied rawRecord
      throw new FileFormatException(Messages.PARSE_ERROR.format(Integer.valueOf(linecount), e.getMessage()));
    }
  }

  /**
   * Strips comments after a '//' at the end of the line.
   *
   * @param rawRecord
   *          the raw record
   *
   * @return the striped record
   */
  private String stripComments(String rawRecord) {
    // Removes everything from the first "//" to the end of the line.
    return rawRecord.replaceAll("//.*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Strips white space throughout the hex data. Comments after the data should
   * already be stripped
   *
   * @param rawRecord
   *          the raw record
   *
   * @return the striped record
   */
  private String stripWhitespace(String rawRecord) {
    // Removes every whitespace character, including tabs.
    return rawRecord.replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public long getStreamReadingProgress() {
    // Updated only after each complete line in createRecordList.
    return streamProgress;
  }

  /**
   * Populates the record and, for an address record, also processes any hex
   * data that follows the address on the same line.
   */
  protected void populateRecord(long startAddress, AbstractHexRecord record)
                                                                            throws RecordParseException,
                                                                            FileFormatException {
    // Like processRecord, an address record replaces the running address, and any data after index
    // 8 of the raw record is parsed as a following data record.
    try {
      super.populateRecord(startAddress, record);
      // if the record is an address set current record address
      if (((VerilogRecord)record).getType() == VerilogRecord.TYPE_ADDRESS) {
        // set the address to the value stored in the address record
        address = record.getAbsDataAddress();

        /*
         * If the record contains both address and hex information we will have
         * missed parsing the hex data. This processRecord method will do that for
         * us, recursively.
         */
        // Example: @00010000 FFFFFFFE EFFFFFFF 0E1EBFCA BFC6BFC2 FCBFCABF
        // BEBFDA0E 00003200 9E9FFEDC DFCBBBCA BFCBFE9F 97BA96AD CADFCBBB CABFCBB3
        // A2BAA0A3 ADBAA6A6 2E32312E 0008...
        String rawRecord = record.getRawRecord();
        if (rawRecord.length() > 8) {
          rawRecord = rawRecord.substring(9);
          processRecord(rawRecord);
        }
      }
    } catch (RecordParseException e) {
      // could not parse the data for the supplied rawRecord
      throw new FileFormatException(Messages.PARSE_ERROR.format(Integer.valueOf(linecount), e.getMessage()));
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.belbelio.debug.core.imagereader.AbstractHexParser#createRecord()
   */
  @Override
  protected AbstractHexRecord createRecord() {
    return new VerilogRecord();
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.belbelio.debug.core.imagereader.AbstractHexParser#openStream(java.io.InputStream
   * )
   */
  @Override
  protected BufferedReader openStream(InputStream file) throws FileNotFoundException {
    // No charset is given, so the platform default is used. This is enough for ASCII hex text.
    // Lines are read again when the data is loaded, so they are stripped here as processRecord
    // strips them.
    return new BufferedReader(new InputStreamReader(file)) {
      @Override
      public String readLine() throws IOException {
        String line = super.readLine();
        return line == null ? null : stripWhitespace(stripComments(line));
      }
    };
  }

  /**
   * The format carries no entry point, so this always returns null.
   */
  @Override
  public IAddress getExecutionStartAddress() {
    // Cannot get execution start address for Verilog images.
    return null;
  }
}
