package com.belbelio.debug.dtsl.impl;

public class DSTREAMBlockStripper extends BlockPipelineStage
{
	static final int	BLOCKSIZE	= 512;

	final int			recordSize;

	/**
	 * Construct a DSTREAM block stripper.
	 * 
	 * @param dest Destination for processed blocks.
	 * @param recordSize Size of a record in bits.
	 */
	public DSTREAMBlockStripper(IDataPipelineStage dest, int recordSize)
	{
		// This must equal BLOCKSIZE, because processBlock() consumes BLOCKSIZE minus the bytes it
		// pushes.
		super(dest, BLOCKSIZE);
		this.recordSize = recordSize;
	}

	@Override
	protected void processBlock(int start, byte[] buf)
	{
		// Number of bytes holding the records in this block, rounded up to
		// complete the last byte; the rest of the block is consumed
		int blockBytes = (extractRecords(start, buf) * recordSize + 7) / 8;
		// For example, 100 records of 20 bits give (2000 + 7) / 8 = 250 bytes pushed and 262
		// consumed.
		m_Dest.push(start, blockBytes, buf);
		m_Dest.consume(BLOCKSIZE - blockBytes);
	}

	/**
	 * Given a full DSTREAM buffer (containing at least 512 bytes), extract the
	 * number of records contained in the block. This is the byte at offset 508
	 * plus the low 2 bits of the byte at offset 509, giving a maximum of 1023
	 * records.
	 * 
	 * @param start Start index of the block.
	 * @param buf Buffer containing the block.
	 * @return The number of records.
	 */
	private int extractRecords(int start, byte[] buf)
	{
		// Shift binds tighter than "|". For example, bytes 0x34 and 0x02 give 0x234 = 564 records.
		return (buf[start + 508] & 0xFF) | (buf[start + 509] & 0x3) << 8;
	}
}
