package com.belbelio.debug.dtsl.impl;

/**
 * This filter has the specific function to remove padding introduced by ST and
 * Aux-probe sources. It does this by pattern matching a sequence of 4 Full Frame
 * Syncs (&amp;7FFF_FFFF &amp;7FFF_FFFF &amp;7FFF_FFFF &amp;7FFF_FFFF). To account for
 * cases where a false match might be found a quarantine buffer of 3 padding frames in
 * size is maintained. This buffer is only pushed once it is full by incoming data or is
 * flushed from the stage. Padding found at the end of the quarantine buffer is
 * removed when the stage is flushed.
 */
public class DSTREAMSTAuxProbeStorePaddingStripper extends PipelineStageBase
{
    /**
     * Four little-endian words of 0x7FFF_FFFF, making one 16-byte padding frame of four Full Frame
     * Syncs.
     */
    private static final byte[] PADDING_FRAME = new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, 0x7f,
                                                             (byte)0xff, (byte)0xff, (byte)0xff, 0x7f,
                                                             (byte)0xff, (byte)0xff, (byte)0xff, 0x7f,
                                                             (byte)0xff, (byte)0xff, (byte)0xff, 0x7f };
    private static final int MAX_NUM_PADDING_FRAMES = 3;
    /**
     * 3 frames of 16 bytes, so 48 bytes are held back from the output at any time.
     */
    private static final int QUARANTINE_SIZE = MAX_NUM_PADDING_FRAMES * PADDING_FRAME.length;

    private final IDataPipelineStage m_Dest;
    private final byte[] quarantineBuf = new byte[QUARANTINE_SIZE];
    private int quarantineBufPos;

    public DSTREAMSTAuxProbeStorePaddingStripper(IDataPipelineStage dest)
    {
        m_Dest = dest;
    }

    @Override
    public void push(byte b)
    {
        // A single byte takes the same quarantine path as an array, so it is never passed straight
        // through.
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

        // Quarantine no more than the quarantine buffer can hold.
        int amountToQuarantine = Math.min(length, QUARANTINE_SIZE);

        // How much data to release from the quarantine buffer into the output stream
        int amountToRelease = 0;
        // Example: 40 bytes held and 20 arriving gives 12 to release. With 100 arriving, only the
        // last 48 are kept, all 40 held bytes are released and the first 52 new bytes follow.
        if (quarantineBufPos + amountToQuarantine > QUARANTINE_SIZE)
        {
            // We don't have capacity in the quarantine buffer, so we should
            // release at least enough data to allow us to quarantine
            amountToRelease = (quarantineBufPos + amountToQuarantine) - QUARANTINE_SIZE;
        }

        // Push the released data (might be none) from the quarantine into the output stream
        m_Dest.push(0, amountToRelease, quarantineBuf);

        // Compact the quarantine buffer to release from the front
        if (amountToRelease > 0)
        {
            // Copies towards lower indices (j < i), so the overlapping move within one array
            // cannot overwrite bytes not yet copied.
            for (int i = amountToRelease, j = 0; i < quarantineBufPos; ++i, ++j)
            {
                quarantineBuf[j] = quarantineBuf[i];
            }
            quarantineBufPos -= amountToRelease;
        }

        // Now quarantine the rear of this buffer and release the earlier part
        m_Dest.push(start, length - amountToQuarantine, buf);
        // The released quarantine bytes were pushed before the front of this buffer, which keeps
        // the output in input order.
        System.arraycopy(buf, (start + length) - amountToQuarantine, quarantineBuf, quarantineBufPos, amountToQuarantine);
        quarantineBufPos += amountToQuarantine;
    }

    @Override
    public void consume(int count)
    {
        // Consumption is forwarded at once and is not held back with the quarantined bytes.
        m_Dest.consume(count);
    }

    @Override
    public void flush()
    {
        // Only whole frames that end exactly at the end of the held data are removed, up to all 3.
        // Padding already released further back in the stream passes through.
        while (quarantineBufPos >= PADDING_FRAME.length &&
               isFourFullFrameSyncs(quarantineBuf, quarantineBufPos - PADDING_FRAME.length))
        {
            // We found padding at the end of the capture, drop it
            quarantineBufPos -= PADDING_FRAME.length;
        }

        // Now push the quarantined data and flush the pipeline
        m_Dest.push(0, quarantineBufPos, quarantineBuf);
        // Empties the quarantine so the next capture does not start with stale bytes.
        quarantineBufPos = 0;
        m_Dest.flush();
    }

    /**
     * Compares 16 bytes from pos. The caller ensures pos is at least 0 and that pos + 16 fits
     * within the held data.
     */
    private boolean isFourFullFrameSyncs(byte[] buf, int pos)
    {
        for (int i = 0; i < PADDING_FRAME.length; ++i)
        {
            if (buf[i + pos] != PADDING_FRAME[i])
            {
                return false;
            }
        }
        return true;
    }
}
