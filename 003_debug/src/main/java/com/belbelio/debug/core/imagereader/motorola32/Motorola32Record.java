/*
 * Parses one Motorola record line and checks it in order: minimum length, the leading 'S', the
 * type digit, the byte count against the line length, and then the checksum. Only after all of
 * these pass are the address and data fields read. The type digit decides how many hex characters
 * the address takes.
 */
package com.belbelio.debug.core.imagereader.motorola32;

import com.belbelio.debug.core.imagereader.AbstractHexRecord;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.asciihex.RecordParseException;

/**
 * Class representing the Motorola S-Record.
 *
 */
public class Motorola32Record extends AbstractHexRecord {

  public static final int TYPE_HEADER = 0;
  public static final int TYPE_2BYTE_DATA = 1;
  public static final int TYPE_3BYTE_DATA = 2;
  public static final int TYPE_4BYTE_DATA = 3;
  public static final int TYPE_COUNT = 5;
  public static final int TYPE_4BYTE_TERMINATION = 7;
  public static final int TYPE_3BYTE_TERMINATION = 8;
  public static final int TYPE_2BYTE_TERMINATION = 9;

  private long length;
  private int type;
  private long address;
  private byte checksum;
  private byte[] data;

  /**
   * Width of the address field in hex characters, not bytes: 4, 6 or 8.
   */
  private int addressLen = 0;

  @Override
  public long getAbsDataAddress() {
    return address;
  }

  @Override
  public void setAbsDataAddress(long address) {
    this.address = address;
  }

  public byte getChecksum() {
    return this.checksum;
  }

  @Override
  public byte[] getData() {
    // A copy is returned, so callers cannot change the parsed bytes.
    return this.data.clone();
  }

  public long getLength() {
    return this.length;
  }

  public int getType() {
    return this.type;
  }

  @Override
  public void parseRecord(String record) throws RecordParseException {
    this.rawRecord = record;

    // Start character and type, count and checksum
    if (this.rawRecord.length() < 8) {
      throw new RecordParseException(Messages.REC_TO_SHORT);
    }

    if (!this.rawRecord.substring(0, 1).equals("S")) {
      throw new RecordParseException(Messages.WRONG_START);
    }

    // The single hex digit right after 'S' is the record type.
    this.type = (int) getHexNumber(1, 1);

    this.addressLen = 0;
    if ((this.type == Motorola32Record.TYPE_2BYTE_DATA) || (this.type == Motorola32Record.TYPE_2BYTE_TERMINATION)) {
      this.addressLen = 4;
    } else if ((this.type == Motorola32Record.TYPE_3BYTE_DATA) || (this.type == Motorola32Record.TYPE_3BYTE_TERMINATION)) {
      this.addressLen = 6;
    } else if ((this.type == Motorola32Record.TYPE_4BYTE_DATA) || (this.type == Motorola32Record.TYPE_4BYTE_TERMINATION)) {
      this.addressLen = 8;
    } else if ((this.type == Motorola32Record.TYPE_HEADER) || (this.type == Motorola32Record.TYPE_COUNT)) {
      // Header and count records use a 2-byte address, like S1. Any other digit, for example S4 or
      // S6, is rejected below.
      this.addressLen = 4;
    } else {
      throw new RecordParseException(Messages.WRONG_REC_TYPE.format(this.type));
    }

    this.length = getHexNumber(2, 2);

    // The count byte covers address, data and checksum bytes, so the line holds 4 + 2×count
    // characters; count 0x13 requires 42.
    if (this.rawRecord.length() != (this.length * 2 + 4)) {
      throw new RecordParseException(Messages.WRONG_LENGTH_REC.format((this.length * 2) + 4, this.rawRecord.length()));
    }

    // The sum runs over the count, address and data bytes. For "S9030000FC" the bytes 03, 00, 00
    // sum to 3, and ~3 masked to 8 bits gives 0xFC, so it passes.
    byte calculatedChecksum = calculateChecksum();
    this.checksum = getHexByte(this.rawRecord.length() - 2);

    if (calculatedChecksum != this.checksum) {
      throw new RecordParseException(Messages.INVALID_CHECKSUM.format(calculatedChecksum, this.checksum));
    }

    if (this.addressLen > 0) {
      this.address = getHexNumber(4, this.addressLen);
      // Data starts right after the address characters and stops before the checksum.
      this.data = parseData(4 + this.addressLen);
    }
  }

  @Override
  public long getDataLength() {
    // Data length is the count minus the address bytes minus one checksum byte: S1 with count 0x13
    // gives (38 − 4 − 2) / 2 = 16.
    return ((2 * this.length) - this.addressLen - 2) / 2;
  }

  private byte calculateChecksum() throws RecordParseException {
    int sum = 0;

    // The loop starts past "S" and the type, and stops before the checksum byte.
    for (int i = 2; i < (this.rawRecord.length() - 2); i = i + 2) {
      sum = sum + getHexByte(i);
    }

    sum = ~sum;

    // Only the low 8 bits are kept, so the carries from a long sum drop out.
    return (byte) (sum & 0xff);
  }
}
