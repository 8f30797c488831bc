package com.belbelio.debug.dtsl.impl;

/**
 * Splits the stream into 2064-byte blocks of 128 data frames plus one 16-byte footer frame. It
 * passes on the data, counts the footer as consumed, and notes the first block whose footer has
 * the trigger flag.
 */
public class DSTREAMLargeBlockStripper extends PipelineStageBase
{
	/**
	 * 16 bytes per frame.
	 */
	public static final int	FRAME_SIZE						= 16;

	/**
	 * Number of data frames.
	 */
	private static final int	DATA_FRAMES					= 128;

	/**
	 * Size of data block.
	 */
	private static final int	DATA_SIZE					= DATA_FRAMES * FRAME_SIZE;

	/**
	 * Number of footer frames.
	 */
	private static final int	FOOTER_FRAMES				= 1;

	/**
	 * Size of footer block.
	 */
	private static final int	FOOTER_SIZE					= FOOTER_FRAMES * FRAME_SIZE;

	/**
	 * Size of a full DSTREAM block.
	 */
	public static final int		BLOCK_SIZE					= DATA_SIZE + FOOTER_SIZE;

	/**
	 * A frame with FOOTER_MARKER_BYTE at this offset is taken as a footer in flush(), where the
	 * block is incomplete.
	 */
	public static final int		FOOTER_MARKER_BYTE_POSITION	= 14;

	public static final byte	FOOTER_MARKER_BYTE			= (byte) 0xE1;

	/**
	 * Footer flag for trigger.
	 */
	private static final int	FLAG_TRIGGER				= 0x40;

	/**
	 * Destination stage.
	 */
	IDataPipelineStage			m_Dest;

	/**
	 * Temporary block used to accumulate data before processing.
	 */
	protected byte[]			m_CurrentBlock;

	/**
	 * Number of valid bytes in m_CurrentBlock.
	 */
	protected int				m_CurrentBlockReceived;

	/**
	 * Number of bytes from current block pushed.
	 */
	protected int				m_CurrentBlockPushed;

	/**
	 * Index of the current block, counting blocks of data including the
	 * footer.
	 */
	private long				m_CurBlock					= 0;

	/**
	 * Block containing the trigger.
	 */
	private long				m_TriggerBlock				= -1;

	/**
	 * Position of the footer in the block.
	 */
	private final int			m_FooterPos;

	/**
	 * Construct a DSTREAM block stripper with the footer after the data.
	 * 
	 * @param dest Destination for the stripped data.
	 */
	public DSTREAMLargeBlockStripper(IDataPipelineStage dest)
	{
		// The default places the footer right after the 2048 data bytes.
		this(dest, DATA_SIZE);
	}

	/**
	 * Construct a DSTREAM block stripper.
	 * 
	 * @param dest Destination for the stripped data.
	 * @param footerPos Position of the footer in the block.
	 */
	public DSTREAMLargeBlockStripper(IDataPipelineStage dest, int footerPos)
	{
		m_Dest = dest;
		m_CurrentBlock = new byte[BLOCK_SIZE];
		m_CurrentBlockReceived = 0;
		// With footer position F, the data is bytes [0, F) and [F + 16, 2064) of each block.
		m_FooterPos = footerPos;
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

		// Handle crossing block boundary
		int bytesLeft = length;
		int pos = start;
		while (bytesLeft > 0)
		{
			// Calculate the bytes in this block, as we need to use different
			// buffers and functions depending on whether this is a complete
			// block or not
			int currentBlockLeft = BLOCK_SIZE - m_CurrentBlockReceived;
			int bytesThisBlock = Math.min(bytesLeft, currentBlockLeft);

			if ((m_CurrentBlockReceived == 0) && (bytesThisBlock == BLOCK_SIZE))
			{
				// If this is a complete block then pass it though to the
				// processing function directly
				processBlock(pos, buf, 0);
			}
			else
			{
				// This is incomplete so append it to the current block and, if
				// the current block is now complete, process it
				System.arraycopy(buf, pos, m_CurrentBlock, m_CurrentBlockReceived, bytesThisBlock);
				m_CurrentBlockReceived += bytesThisBlock;
				if (m_CurrentBlockReceived == BLOCK_SIZE)
				{
					// This is a whole block now so process it.
					processBlock(m_CurrentBlockPushed, m_CurrentBlock, m_CurrentBlockPushed);
					m_CurrentBlockReceived = 0;
					m_CurrentBlockPushed = 0;
				}
			}

			// Step to next block
			bytesLeft -= bytesThisBlock;
			pos += bytesThisBlock;
		}
	}

	@Override
	public void consume(int count)
	{
		if (m_Dest != null)
		{
			m_Dest.consume(count);
		}
	}

	/**
	 * Process a complete block of data, pushing the data and consuming the
	 * footer.
	 * 
	 * @param start Start index of the data still to push.
	 * @param buf Buffer containing data to process.
	 * @param skip number of bytes of the block already pushed
	 */
	protected void processBlock(int start, byte[] buf, int skip)
	{
		// If part of the block was already pushed, only the default footer
		// position is supported
		if (skip != 0)
		{
			if (m_FooterPos != DATA_SIZE)
			{
				throw new IllegalArgumentException();
			}
			// For example, if flush() pushed 320 bytes, the remaining 1728 data bytes are pushed
			// from offset 320.
			m_Dest.push(start, m_FooterPos - skip, buf);
		}
		else
		{
			m_Dest.push(start, m_FooterPos, buf);
			// With the default footer position this push has zero length.
			m_Dest.push(start + (m_FooterPos + FOOTER_SIZE), DATA_SIZE - m_FooterPos, buf);
		}
		// The flags are in the last byte of the footer
		int flagPos = start + (m_FooterPos - skip) + FOOTER_SIZE - 1;

		// Record the first block with the trigger flag set
		if ((m_TriggerBlock == -1) && ((buf[flagPos] & FLAG_TRIGGER) != 0))
		{
			// Only the first trigger is kept. Later flagged blocks are ignored.
			m_TriggerBlock = m_CurBlock;
		}

		// The footer counts as consumed so that downstream positions stay aligned with the raw
		// capture.
		m_Dest.consume(FOOTER_SIZE);
		m_CurBlock += 1;
	}

	@Override
	public void flush()
	{
		if (m_Dest != null)
		{
			// Only push complete frames of the data not yet pushed.
			int currentBlockNotPushed = m_CurrentBlockReceived - m_CurrentBlockPushed;
			// The count is rounded down to whole frames, so 100 unpushed bytes give 96. The cap
			// keeps the scan within the 2048 data bytes.
			int completeFrames = (currentBlockNotPushed / FRAME_SIZE) * FRAME_SIZE;
			completeFrames = Math.min(completeFrames, DATA_SIZE);

			// Look for a frame carrying the footer marker and drop it
			boolean discardFooter = false;
			int footerPos = 0;
			// Only frames not yet pushed are checked, each at byte 14.
			int footerFlagPos = m_CurrentBlockPushed + FOOTER_MARKER_BYTE_POSITION;
			while (footerFlagPos < m_CurrentBlockPushed + completeFrames)
			{
				if (m_CurrentBlock[footerFlagPos] == FOOTER_MARKER_BYTE)
				{
					discardFooter = true;
					footerPos = footerFlagPos - FOOTER_MARKER_BYTE_POSITION;
					break;
				}
				footerFlagPos += FRAME_SIZE;
			}
			if (!discardFooter)
			{
				m_Dest.push(m_CurrentBlockPushed, completeFrames, m_CurrentBlock);
			}
			else
			{
				// Push everything except the footer.
				m_Dest.push(m_CurrentBlockPushed, footerPos - m_CurrentBlockPushed, m_CurrentBlock);
				// This pushes the frames after the footer. Together with the first push and the
				// consumed footer, it accounts for all of completeFrames.
				m_Dest.push(footerPos + FRAME_SIZE, completeFrames - (footerPos - m_CurrentBlockPushed) - FRAME_SIZE, m_CurrentBlock);
				m_Dest.consume(FRAME_SIZE);
			}
			// m_CurrentBlockReceived is left unchanged, so the rest of the block is still
			// collected and processBlock() later skips what was pushed here.
			m_CurrentBlockPushed += completeFrames;

			m_Dest.flush();
		}
	}

	/**
	 * Get the byte position of the trigger.
	 * 
	 * @return The start of the block containing the trigger.
	 */
	public long getTriggerPosition()
	{
		// The position counts footer bytes. With no trigger, m_TriggerBlock is -1 and the result
		// is -2064.
		return m_TriggerBlock * BLOCK_SIZE;
	}

}
