package com.belbelio.debug.core.imagereader;

import com.belbelio.debug.core.imagereader.asciihex.RecordParseException;

/**
 * Abstract Ascii Hex Record implementation, modelling mostly the shared attributes and functionality across 
 * different file formats.
 */
public abstract class AbstractHexRecord
	implements Comparable<AbstractHexRecord>
{	

	/**
	 * Raw string read from the file.
	 */
	protected String rawRecord;

	/**
	 * Function for extracting a hex number from the record
	 * 
	 * @param startIndex index within the string where to start reading the hex number from
	 * @param size the number of digits to be read
	 * 
	 * @return parsed number
	 * @throws	RecordParseException Cannot extract the wanted hex string from the raw record string
	 */
	protected long getHexNumber(int startIndex, int size) throws RecordParseException
	{
	    try
	    {
		// At most 15 digits always fit in a long. Sixteen digits fit only up to 7FFFFFFFFFFFFFFF;
		// anything larger fails to parse and is reported as an invalid hex string. A line shorter
		// than startIndex + size raises StringIndexOutOfBoundsException, which is not converted
		// here.
		return Long.parseLong(rawRecord.substring(startIndex, startIndex + size), 16);
	    }
	    catch (NumberFormatException e)
	    {
		throw new RecordParseException(Messages.INVALID_HEX_STRING.format(startIndex, size));
	    }
	}

	/**
	 * Function for extracting a hex byte from the raw record
	 * 
	 * @param startIndex index within the string where to start reading the hex byte from
	 * @return byte
	 * @throws	RecordParseException Cannot extract the wanted byte from the raw record string
	 */
	protected byte getHexByte(int startIndex) throws RecordParseException
	{
	    try
	    {
		// Two digits give 0 to 255, and the cast maps 128 to 255 onto -128 to -1, so "FF" becomes
		// -1.
		return (byte) Integer.parseInt(rawRecord.substring(startIndex, startIndex + 2), 16);
	    }
	    catch (NumberFormatException e)
	    {
		throw new RecordParseException(Messages.INVALID_HEX_BYTE.format(startIndex));
	    }
	}

	/**
	 * Access routine to get the raw record data.
	 * 
	 * @return raw record string
	 */
	public String getRawRecord()
	{
	    return this.rawRecord;
	}

	/**
	 * Function for parsing the next number of bytes of the raw record.
	 * 
	 * @param index index of the wanted data byte
	 * @return data
	 * @throws RecordParseException Cannot extract the wanted bytes from the raw record string
	 */
	protected byte[] parseData(int index) throws RecordParseException
	{
	    // Each data byte takes two characters, so byte i starts at index + 2 * i. With index 9,
	    // the third byte is read from characters 13 and 14.
	    byte[] data = new byte[(int) getDataLength()];
	    for (int dataIndex = 0; dataIndex < getDataLength(); dataIndex++)
	    {
		data[dataIndex] = this.getHexByte(index + (dataIndex * 2));
	    }
	    return data;
	}

	/**
	 * Function to return the length of the data bytes section of the record
	 * 
	 * @return number of data bytes this raw record structure has
	 */
	public abstract long getDataLength();

	/**
	 * Function to return the absolute address location for this piece of data
	 * 
	 * @return absolute address that this data section/record is supposed to be copied into.
	 */
	public abstract long getAbsDataAddress();
	
	/**
	 * Function to compare raw records.
	 * @param other the other record to compare it to
	 * @return Returns 1 if this instance is greater than other, 0 if they
	 * are equal, -1 if other is greater than this instance. 
	 */
	public int compareTo(AbstractHexRecord other)
	{
	    // Orders by absolute data address only, so two records at the same address compare as
	    // equal.
	    Long thisLong  = getAbsDataAddress();
	    Long otherLong = other.getAbsDataAddress();
	    return thisLong.compareTo(otherLong);
	}
	
	/**
	 * Function to return the data associated with this raw record.
	 * @return data bit of the raw record
	 */
	public abstract byte[] getData(); 
	
	/**
	 * Position in the file that this line was taken from.
	 */
	private long filePosition;
	
	/**
	 * Function that allows for the retrieval of the filePosition attribute
	 * @return filePosition attribute in line/byte number in the hex file it was found
	 */
	public long getFilePosition()
	{
	    return filePosition;
	}
	/**
	 * Function that allows for the modification of the filePosition attribute
	 * @param filePosition The position of this record within the current file.
	 */
	public void setFilePosition(long filePosition)
	{
	    this.filePosition = filePosition;
	}
	
	/**
	 * Function to convert the raw record string into a record object.
	 * 
	 * @param record record string 
	 * @throws RecordParseException Record parsing error.
	 */
	public abstract void parseRecord(String record) throws RecordParseException;
	/**
	 * Function to set the absDataAddress attribute of the record
	 * @param dataAddress the absolute address that this value is to be set to
	 */
	public abstract void setAbsDataAddress(long dataAddress);
}
