package com.belbelio.debug.dtsl;

/**
 * A class for reading raw source data from a trace buffer via ITraceCapture
 * @see ITraceCapture
 *
 */
public interface ISourceReader
{
	/**
	 * Get the name of this source reader
	 * @return name
	 */
	String getName();
	
	/**
	 * Read data from the ISourceReader. 
	 * @param limit	Limit to the number of bytes transferred by this read. (Set to 0xFFFFFFFFFFFFFFFF to read everything)
	 * @param startAddress This call will attempt to attempt to transfer any data that is after the start position of trace.
	 * @param readBuffer	Read buffer (this should be large enough to hold "limit" bytes - recommended size is a multiple of 64bytes to avoid unnecessary alignment)
	 * @param positionHolder	if set to not null then the position should be written after the call to read. Otherwise send null to disregard. (should have single entry)
	 * @return	the number of bytes written to the read buffer, zero indicates end of file. 
	 * @throws DTSLException
	 */
	public long read(long limit, long startAddress, byte[] readBuffer, long[] positionHolder) throws DTSLException;
}
