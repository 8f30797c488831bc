package com.belbelio.debug.dtsl.impl;

/**
 * Pipeline stage that stops sending data at the bypass token or end of capture.
 * The stripped bytes count as consumed.
 */
public class BypassEndOfTraceStripper extends PipelineStageBase
{
	/**
	 * Destination for stripped data.
	 */
	final IDataPipelineStage	m_Dest;

	/**
	 * Current position within the capture buffer relative to the start of the
	 * buffer.
	 */
	long						m_CurrentIndex;

	/**
	 * Size of the capture.
	 */
	final long					m_CaptureSize;

	/**
	 * Construct a bypass end of trace stripper.
	 * 
	 * @param dest Destination for stripped data.
	 * @param startPos Initial position within the capture.
	 * @param captureSize Size of the capture.
	 */
	public BypassEndOfTraceStripper(IDataPipelineStage dest, long startPos, long captureSize)
	{
		m_Dest = dest;
		m_CurrentIndex = startPos;
		m_CaptureSize = captureSize;
	}

	@Override
	public void push(byte b)
	{
		push(0, 1, new byte[] { b });
	}

	@Override
	public void push(byte[] buf)
	{
		push(0, buf.length, buf);
	}

	@Override
	public void push(int start, int length, byte[] buf)
	{
		super.push(start, length, buf);

		// Strip any bytes after bypass token or the end of the capture.
		int validLength = length;
		// Only the chunk that reaches the capture end is trimmed. For example, index 90, size 100
		// and length 20 give validLength 10.
		if (m_CurrentIndex + length >= m_CaptureSize)
		{
			validLength = (int) Math.max(0, m_CaptureSize - m_CurrentIndex);
			int pos = start + validLength - 1;

			// First, skip end of packet markers
			while (validLength > 0 && (buf[pos] == 0) && pos > start)
			{
				pos--;
			}

			// Now, if the next byte is the bypass token, cut off here
			if (validLength > 0 && buf[pos] == 1)
			{
				validLength = pos - start;
			}
		}

		// This is causing the downstream stages to process the data
		m_Dest.push(start, validLength, buf);
		// consume() below also advances m_CurrentIndex, so after push() the index has moved by the
		// full length, stripped bytes included.
		m_CurrentIndex += validLength;

		// Consume any we stripped (push() above wouldn't hit them)
		consume(length - validLength);
	}

	@Override
	public void consume(int count)
	{
		// Consumed bytes advance the position as pushed bytes do, keeping m_CurrentIndex in step
		// with the capture.
		m_CurrentIndex += count;
		m_Dest.consume(count);
	}

	@Override
	public void flush()
	{
		m_Dest.flush();
	}

};
