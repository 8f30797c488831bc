package com.belbelio.debug.core.imagereader;

/**
 * Index entry covering a run of contiguous hex records.
 */
public class IndexEntry implements Comparable<IndexEntry>
{

	private long address;
	private long lineNumber;
	private long size;
	private long dataLengthPerRecord;

	/**
	 * Default Index Entry constructor
	 * 
	 * @param record The ascii hex record to base this index entry on
	 */
	public IndexEntry(AbstractHexRecord record)
	{
	    // A new entry covers one record, so size and per-record length start out equal. Only size
	    // grows as contiguous records are merged.
	    address           = record.getAbsDataAddress();
	    lineNumber        = record.getFilePosition();
	    size              = record.getDataLength(); 
	    dataLengthPerRecord = record.getDataLength();
	}

	/**
	 * Function to return the data length of the record
	 * 
	 * @return data length
	 */
	public long getDataLengthPerRecord()
	{
	    return dataLengthPerRecord;
	}

	/**
	 * Function to set the record data length
	 * @param dataLengthPerRecord the data length
	 */
	public void setDataLengthPerRecord(long dataLengthPerRecord)
	{
	    this.dataLengthPerRecord = dataLengthPerRecord;
	}

	/**
	 * Function to obtain the IndexEntry address attribute
	 * 
	 * @return address
	 */
	public long getAddress()
	{
	    return address;
	}

	/**
	 * Function to set the address attribute
	 * @param address index entry address
	 */
	public void setAddress(long address)
	{
	    // Changing the address of an entry already held in a sorted set breaks that set's
	    // ordering, since order depends on the address.
	    this.address = address;
	}

	/**
	 * Function to return the line number attribute
	 * @return the lineNumber attribute
	 */
	public long getLineNumber()
	{
	    return lineNumber;
	}

	/**
	 * Function to set the line number attribute
	 * @param lineNumber line number attribute
	 */
	public void setLineNumber(long lineNumber)
	{
	    this.lineNumber = lineNumber;
	}

	/**
	 * Function to return the size attribute
	 * @return the size attribute
	 */
	public long getSize()
	{
	    return size;
	}

	/**
	 * Function to set the size attribute
	 * @param size the size attribute 
	 */
	public void setSize(long size)
	{
	    this.size = size;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Identity uses the address only, matching compareTo. Size and line number can change
		// without affecting set membership.
		result = prime * result + (int) (address ^ (address >>> 32));
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IndexEntry other = (IndexEntry) obj;
		if (this.address != other.address)
			return false;
		return true;
	}

	public int compareTo(IndexEntry indexEntry)
	{
		// Entries with the same start address compare as equal whatever their size.
		return Long.valueOf(this.address).compareTo(indexEntry.getAddress());
	}
}
