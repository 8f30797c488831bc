/*
 * Builds the base parser's record list from a text stream of Motorola records. Each line is parsed
 * into a fresh Motorola32Record. Only data records are kept, each stamped with its line number and
 * shifted by the load offset given to the constructor. A line that fails to parse stops the whole
 * read.
 */
package com.belbelio.debug.core.imagereader.motorola32;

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
 * The parser class for the Motorola record file format.
 */
public class Motorola32Parser extends AbstractHexParser {

  /**
   * Current line in the Motorola file being parsed.
   */
  private int linecount = 1;

  /**
   * Bytes taken from the raw input stream so far, updated after each line and returned by
   * getStreamReadingProgress.
   */
  private long streamProgress = 0;

  /**
   * Constructor for the Motorola Record parser class.
   */
  public Motorola32Parser(IAddress loadOffset) throws PropertyException, DebugException {
    super(loadOffset);
  }

  @Override
  public void createRecordList(InputStream fileInputStream) throws IOException,
      FileFormatException,
      EmptyFileException {
    BufferedReader is = openStream(fileInputStream);

    String rawRecord = null;
    while ((rawRecord = is.readLine()) != null) {
      // createRecord always returns a Motorola32Record, so this cast holds.
      Motorola32Record record = (Motorola32Record) createRecord();

      try {
        record.parseRecord(rawRecord);
        switch (record.getType()) {
          // Types 1, 2 and 3 are the data records; header, count and termination records go to
          // default and are dropped.
          case Motorola32Record.TYPE_2BYTE_DATA:
          case Motorola32Record.TYPE_3BYTE_DATA:
          case Motorola32Record.TYPE_4BYTE_DATA:
            // linecount starts at 1 and grows for every line, ignored ones included, so this is
            // the record's 1-based line in the file.
            record.setFilePosition(this.linecount);
            // The address is relocated here, before insertion: a record at 0x1000 with a load
            // offset of 0x8000 is stored at 0x9000.
            record.setAbsDataAddress(record.getAbsDataAddress() + getLoadOffset());
            insertRecordIntoList(record);
            break;

          default:
            // ignore this record.
            break;
        }
      } catch (RecordParseException e) {
        // linecount is only advanced after the try, so the message names the line that failed.
        throw new FileFormatException(Messages.PARSE_ERROR.format(this.linecount, e.getMessage()));
      }

      this.linecount++;
      // This is measured on the raw stream, so it can run ahead of the lines parsed because the
      // reader buffers input.
      streamProgress = getStreamLength() - fileInputStream.available();
    }
  }

  @Override
  public long getStreamReadingProgress() {
    return streamProgress;
  }

  @Override
  protected AbstractHexRecord createRecord() {
    return new Motorola32Record();
  }

  @Override
  protected BufferedReader openStream(InputStream file) throws FileNotFoundException {
    // The stream is decoded with the platform default charset after passing through
    // ZeroDelimitedFilteredInputStream.
    return new BufferedReader(new InputStreamReader(new ZeroDelimitedFilteredInputStream(file)));
  }

  @Override
  public IAddress getExecutionStartAddress() {
    return null;
  }
}
