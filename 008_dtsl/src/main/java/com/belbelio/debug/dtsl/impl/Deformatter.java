package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.Collections;
import java.util.Map;

/**
 * Splits 16-byte formatted trace frames into per-ID streams. Every frame byte is counted in
 * m_processedBytes, and each destination's consumed count is caught up to it, so all destinations
 * advance together.
 */
public class Deformatter extends BlockPipelineStage {

    // Maximum ID for the ATB trace protocol
    public static final int MAXIMUM_STREAM_ID = 111;

    // needs space for non-existent ID of 0 also
    IDataPipelineStage[] m_targetsAndDestinations = new IDataPipelineStage[1 + MAXIMUM_STREAM_ID];
    int m_MaxSource;
    long m_processedBytes = 0;
    /**
     * Bytes already pushed to or consumed on each destination. This stays at or below
     * m_processedBytes.
     */
    long[] m_consumedByDest = new long[1 + MAXIMUM_STREAM_ID];
    int m_TargetID;
    int m_CurID = -1;
    /**
     * A frame yields at most 15 data bytes, and flushData runs at the end of every frame, so 15
     * bytes never overflow.
     */
    byte[] m_PushBuffer = new byte[15];
    int m_BytesReady = 0;

    /**
     *
     * Construct a DeFormatter object that passes the ATB trace records received to the
     * targetID's destination.
     *
     * @param dest  A pipeline stage to which the trace with the matching 'targetID' is passed
     * @param targetID  The targetID of trace to forward to 'dest'
     *
     * @throws DTSLException  If an attempt is made to use an invalid ATB Trace StreamID
     */
    public Deformatter(IDataPipelineStage dest, int targetID) throws DTSLException {
        this(Collections.singletonMap(targetID,dest));
    }


    /**
     * Construct a Deformatter object that passes the ATB trace records received to the
     * destinations for the traceIDs listed.
     *
     * @param targetsAndDestinations  A map of targetID to pipeline stage; trace for a particular
     *                                targetID will be given to the destination for that targetID.
     *
     * @throws DTSLException  If an attempt is made to use an invalid ATB Trace StreamIDs
     */

    public Deformatter(Map<Integer,IDataPipelineStage> targetsAndDestinations) throws DTSLException {
        // Frames are 16 bytes. There is no destination until an ID is seen.
        super(null, 16);
        m_MaxSource = -1;
        m_TargetID = -1;
        for( Map.Entry<Integer, IDataPipelineStage> tarDest : targetsAndDestinations.entrySet()) {
            int targetID = tarDest.getKey();
            if(!isValidID(targetID)) {
                throw new DTSLException(Messages.INVALID_TRACE_STREAM_ID.format(targetID));
            }
            m_consumedByDest[targetID] = 0;
            m_targetsAndDestinations[targetID] = tarDest.getValue();
            m_MaxSource = Math.max(targetID, m_MaxSource);
        }
    }


    static boolean isValidID( int id ) {
        if (id > 0 && id <=  MAXIMUM_STREAM_ID) {
            return true;
        }
        return false;
    }

    void changeID( int newID ) {

        if (newID != m_CurID) {

            // IDs are 7 bits, giving 0 to 127. IDs 112 and up have no slot, so they get no
            // destination.
            m_CurID = (byte) (newID & 0x7F);

            IDataPipelineStage newDest = (m_CurID < m_targetsAndDestinations.length ? m_targetsAndDestinations[m_CurID] : null);

            if (newDest != null) {
                m_Dest = newDest;
                m_TargetID = m_CurID;

                // Catch the new destination up on bytes that went past while it was not selected.
                long consumption = m_processedBytes - m_consumedByDest[m_TargetID];
                if(consumption > 0) {
                    m_Dest.consume((int)consumption);
                    m_consumedByDest [m_TargetID] += consumption;
                }
            }
            else {
                m_TargetID = -1;
                m_Dest = null;
            }
        }
    }
    void pushData (byte data ) {
        // Before any ID is seen both values are -1. Bytes are buffered, and flushData then only
        // counts them.
        if (m_CurID == m_TargetID) {
            m_PushBuffer[m_BytesReady++] = data;
        }
        else {
            consume(1);
        }
    }

    void flushData() {
        if (m_BytesReady > 0) {
            if(m_TargetID != -1) {
                m_Dest.push(0, m_BytesReady, m_PushBuffer);
                m_consumedByDest [m_TargetID] += m_BytesReady;
            }
            m_processedBytes += m_BytesReady;
            m_BytesReady = 0;
        }
    }

    @Override
    public void consume(int count) {
        m_processedBytes += count;

        if(m_Dest != null) {
            m_Dest.consume(count);
            m_consumedByDest [m_TargetID] += count;
        }
    }

    @Override
    protected void processBlock( final int offset, final byte[] block ) {

        for (int i = 0; i < 14; i += 2) {

            // Byte 15 holds one aux bit per pair; bit n belongs to pair n.
            boolean auxBitSet = (block[offset + 15] & (1 << (i / 2))) != 0;
            int changeID = -1;

            if ((block[offset + i] & 0x1) == 0x1) {
                flushData();
                consume(1); // flagging byte
                int newID = (block[offset + i] >> 1);
                // With the aux bit set, the new ID applies only after this pair's second byte,
                // which still belongs to the old ID.
                if (auxBitSet) changeID = newID;
                else changeID(newID);
            } else {
                // Bit 0 of a data byte carries the ID flag, so the byte's real bit 0 comes from
                // the aux bit.
                pushData((byte) (block[offset + i] | (auxBitSet ? 0x1 : 0x0))); // byte 0 of pair
            }

            pushData(block[(offset + i) + 1]); // byte 1 of pair

            if (changeID != -1) {
                // id change for new pair, need flush and consume
                flushData();
                changeID(changeID);
            }
        }

        if ((block[offset + 14] & 0x1) == 0x1) {
            flushData();
            consume(1); // flagging byte
            changeID(block[offset + 14] >> 1);
        } else {
            // odd byte, considering bit0 aux_bit
            pushData((byte) (block[offset + 14] | ((block[offset + 15] >> 7) & 0x1)));
        }

        // Byte 15 holds only aux bits, so it is counted as consumed once the frame's data is
        // flushed.
        flushData();
        consume(1); // odd byte
    }

    public int getCurrentID() {
        return m_CurID;
    }

    @Override
    public void flush() {
        super.flush();
        flushData();

        // Bring every destination up to the total byte count so none lags at the end of the
        // stream.
        for (int i = 1; i <= m_MaxSource; i++) {
            if (m_targetsAndDestinations[i] != null) {
                long consumption =  m_processedBytes - m_consumedByDest[i];
                if (consumption > 0) {
                    m_targetsAndDestinations[i].consume((int)consumption);
                    m_consumedByDest[i] += consumption;
                }
            }
        }

    }
}
