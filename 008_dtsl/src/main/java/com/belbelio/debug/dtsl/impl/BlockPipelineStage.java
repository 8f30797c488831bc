package com.belbelio.debug.dtsl.impl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A pipeline stage that queues bytes and gives them back in blocks of a fixed
 * size.
 * <p>
 * The derived class must implement {@link #processBlock(int, byte[])}
 */
@SuppressFBWarnings("EI_EXPOSE_REP2")
public abstract class BlockPipelineStage extends PipelineStageBase
{
	/**
	 * Destination stage.
	 */
	IDataPipelineStage	m_Dest;

	/**
	 * Desired block size.
	 */
	final int			m_BlockSize;

	/**
	 * Temporary block used to accumulate data before processing.
	 */
	protected byte[]	m_CurrentBlock;

	/**
	 * Number of valid bytes in m_CurrentBlock.
	 */
	protected int		m_CurrentBlockReceived;

	/**
	 * blockSize must be greater than zero; with zero, bytesThisBlock is always 0 and push() never
	 * leaves its loop.
	 */
	public BlockPipelineStage(IDataPipelineStage dest, int blockSize)
	{
		m_Dest = dest;
		m_BlockSize = blockSize;
		m_CurrentBlock = new byte[m_BlockSize];
		m_CurrentBlockReceived = 0;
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
			int currentBlockLeft = m_BlockSize - m_CurrentBlockReceived;
			int bytesThisBlock = Math.min(bytesLeft, currentBlockLeft);

			// A whole block arriving with nothing buffered goes to processBlock() in place,
			// without copying, and is read from buf at pos.
			if ((m_CurrentBlockReceived == 0) && (bytesThisBlock == m_BlockSize))
			{
				// If this is a complete block then pass it though to the
				// processing function directly
				processBlock(pos, buf);
			}
			else
			{
				// This is incomplete so append it to the current block and, if
				// the current block is now complete, process it
				System.arraycopy(buf, pos, m_CurrentBlock, m_CurrentBlockReceived, bytesThisBlock);
				m_CurrentBlockReceived += bytesThisBlock;
				if (m_CurrentBlockReceived == m_BlockSize)
				{
					// This is a whole block now so process it.
					processBlock(0, m_CurrentBlock);
					// m_CurrentBlock is reused for the next block, so processBlock() must not keep
					// a reference to it.
					m_CurrentBlockReceived = 0;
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

	@Override
	public void flush()
	{
		// Process any complete blocks in our temporary store
		if (m_CurrentBlockReceived >= m_BlockSize)
		{
			processBlock(0, m_CurrentBlock);
			m_CurrentBlockReceived -= m_BlockSize;
		}

		// Flush the pipeline
		if (m_Dest != null)
		{
			// A partial block left at flush is reported downstream as consumed, not pushed, so
			// those bytes never reach m_Dest as data.
			m_Dest.consume(m_CurrentBlockReceived);
			m_CurrentBlockReceived = 0;
			m_Dest.flush();
		}
	}

	/**
	 * Process a complete block of data.
	 * <p>
	 * The buffer may be larger than the block size; the block starts at the
	 * given index.
	 * 
	 * @param start Start index of block.
	 * @param buf Buffer containing data to process.
	 */
	protected abstract void processBlock(int start, byte[] buf);

}
