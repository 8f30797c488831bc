package com.belbelio.debug.core.imagereader.verilogvhx;

import com.belbelio.debug.core.imagereader.AbstractHexRecord;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.asciihex.RecordParseException;

/**
 * Verilog specific implementation of {@link AbstractHexRecord}.
 *
 */
public class VerilogRecord extends AbstractHexRecord {

  /** The Constant TYPE_ADDRESS. */
  public static final int TYPE_ADDRESS  = 1;

  /** The Constant TYPE_HEX_DATA. */
  public static final int TYPE_HEX_DATA = 2;

  /**
   * Set by parseRecord to TYPE_ADDRESS or TYPE_HEX_DATA. It stays 0 until the first parse.
   */
  private int             type;

  /**
   * For an address record this holds the parsed address. For a data record it holds the address
   * the parser assigns afterwards.
   */
  private long            address;

  private int             dataLength    = 0;

  private byte[]          data;

  /*
   * (non-Javadoc)
   *
   * @see
   * com.belbelio.debug.core.imagereader.AbstractHexRecord#setAbsDataAddress(
   * long)
   */
  @Override
  public void setAbsDataAddress(long address) {
    this.address = address;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.belbelio.debug.core.imagereader.AbstractHexRecord#getAbsDataAddress()
   */
  @Override
  public long getAbsDataAddress() {
    return address;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.belbelio.debug.core.imagereader.AbstractHexRecord#getData()
   */
  @Override
  public byte[] getData() {
    // this will return a clone so the contents cannot be modified
    return data != null ? data.clone() : null;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.belbelio.debug.core.imagereader.AbstractHexRecord#getDataLength()
   */
  @Override
  public long getDataLength() {
    return dataLength;
  }

  /**
   * Returns the type of the record.
   *
   * @return the TYPE_ADDRESS|TYPE_HEX_DATA
   */
  public int getType() {
    return type;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.belbelio.debug.core.imagereader.AbstractHexRecord#parseRecord(java.lang
   * .String)
   */
  @Override
  public void parseRecord(String record) throws RecordParseException {
    // All fields are reset so that a reused record keeps no value from an earlier parse.
    this.rawRecord = record;
    this.address = 0;
    this.dataLength = 0;
    this.data = null;

    // Two characters is the minimum, which is one byte of hex data.
    if (rawRecord.length() < 2) {
      throw new RecordParseException(Messages.REC_TO_SHORT);
    }

    if (rawRecord.charAt(0) == '@') {
      type = TYPE_ADDRESS;
      // An address record needs '@' plus eight digits. Any characters after them are ignored here.
      if (rawRecord.length() < 9) {
        throw new RecordParseException(Messages.REC_TO_SHORT);
      }

      // create address - skip the first character with offset of 1
      address = getHexNumber(1, 8);
    }
    else {
      type = TYPE_HEX_DATA;

      // Each byte takes two hex digits, so an odd length cannot be split into bytes.
      if ((rawRecord.length() % 2) != 0) {
        throw new RecordParseException(Messages.REC_WRONG_SIZE);
      }

      // For example, "FFFFFFFE" has 8 characters, which gives 4 bytes.
      dataLength = rawRecord.length() / 2;
      data = parseData(0);
    }
  }
}
