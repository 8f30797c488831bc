package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.components.FMTraceRecord;

import java.util.Collections;
import java.util.Map;

/**
 * The FastModelDemux class demultiplexes trace streams from a raw trace stream.
 * Allows selection of just one of them for forwarding to the destination.
 *
 * Other records should be handled separately.
 *
 */
@Deprecated
public class FastModelDemux extends BlockPipelineStage  {

    Map<Integer,IDataPipelineStage> m_targetsAndDestinations;
    int m_TargetID;
    int m_CurID = -1;

    /**
     * Construct a FastModelDemux object that passes the trace records received to the
     * targetID's destination.
     *
     * @param dest  A pipeline stage to which the traces whose ID matches 'targetID' is passed
     * @param targetID  The targetID of trace records to forward to 'dest'
     * @param blockSize   The size of data blocks in which data is expected to be received
     * @throws DTSLException
     */
    public FastModelDemux(IDataPipelineStage dest, int targetID, int blockSize) throws DTSLException {
        this(Collections.singletonMap(targetID,dest), blockSize);
    }

    /**
     * Construct a FastModelDemux object that passes the records received to the
     * corresponding destinations.
     *
     * @param targetsAndDestinations  -> map of targetID to pipeline stage; destination is assigned based on targetID
     * @param blockSize   The size of data blocks in which data is expected to be received
     *
     * @throws DTSLException
     */
    public FastModelDemux(Map<Integer,IDataPipelineStage> targetsAndDestinations, int blockSize) throws DTSLException {
        super(null, blockSize);
        // the map is not copied
        m_targetsAndDestinations = targetsAndDestinations;


        for( Map.Entry<Integer, IDataPipelineStage> tarDest : targetsAndDestinations.entrySet()) {

            int targetID = tarDest.getKey();

            // For now, set as first target
            m_TargetID = m_TargetID == 0 ? targetID : m_TargetID;

            if(!isValidID(targetID)) {
                throw new DTSLException(Messages.INVALID_TRACE_STREAM_ID.format(targetID));
            }
        }
    }


    static boolean isValidID( int id ) {
        if (FMTraceRecord.isValidInstruction( (byte)(id & 0xFF) ) || id == FMTraceRecord.TRACE_EVENT) {
            return true;
        }
        return false;
    }

    void changeID( int id ) {
        // Keeps the low 8 bits as an unsigned value, so 0x90 stays 0x90.
        m_CurID = id & 0xFF;
        changeDestination();
    }

    void changeDestination() {
        // only change the destination if the current trace record ID maps to a destination
        if (m_targetsAndDestinations.containsKey(m_CurID)) {
            m_Dest = m_targetsAndDestinations.get(m_CurID);
            m_TargetID = m_CurID;
        }
    }

    /**
     * Change the destination for the trace records
     * The destination will be changed only for all the trace records that match
     * The ID channel number - 'id'.
     *
     * @param id ID of the trace record In list to push
     */
    void setDestination(int id) {
        // Ignores invalid IDs and repeats of the current ID.
        if (isValidID(id) && (m_CurID != id)) {
            m_CurID = id;
            changeDestination();
        }
    }

    /**
     * Extracts the trace record records and pushes them
     *
     * @param start start the data
     * @param block The FastModel trace raw data
     */
    private int pushRecord( int start, byte[] block ) {

        int recordLength;

        try {
            int i = start;

            //Need enough bytes for minimum size (8) record to continue.
            if ((i+FMTraceRecord.MIN_LENGTH) > block.length) {
                // Too few bytes remain for a record, so the rest of the block is skipped and the
                // partial record is dropped.
                return block.length - i;
            }

            int packetType = block[i];
            // The length is read as a signed byte, so lengths over 127 are negative and are
            // rejected below.
            int length = block[i+1];

            if (!FMTraceRecord.isValidStart((byte) (packetType & 0xFF)) ||
                 (length < FMTraceRecord.MIN_LENGTH)) {
                // Not a record start. Advance one byte to resynchronise.
                return 1;
            }

            // Type, Length, Fieldtype, MainFieldValue. For instructions, MainFieldValue = PC
            if (!FMTraceRecord.validFieldType((byte)(block[i+2] & 0xFF))) {
                return 1;
            }

            if ((i + length) > block.length) {
                return block.length - i;
            }

            switch (block[i]) {
                case FMTraceRecord.TRACE_EVENT:
                    changeID(FMTraceRecord.TRACE_EVENT);
                    break;

                case FMTraceRecord.TRACE_STATUS:
                    changeID(FMTraceRecord.TRACE_STATUS);
                    break;

                case FMTraceRecord.TRACE_INSTRUCTION:
                    changeID(FMTraceRecord.TRACE_INSTRUCTION);
                    break;

                default:
                    // Other types keep the previous ID, so the record follows the previous
                    // record's routing.
                    if(FMTraceRecord.isValidInstruction(block[i])) {
                        changeID(block[i]); // instructions
                    }
                    break;
            }
            // The copy gives the destination an array holding only this record.
            byte[] part = new byte[length];
            System.arraycopy(block, i, part, 0, length);

            // IDs absent from the map never update m_TargetID, so their records are dropped.
            if (m_CurID == m_TargetID) {
                m_Dest.push(0, length, part);
            }

            recordLength = length;

        } catch (ArrayIndexOutOfBoundsException e) {
            // Any out-of-range read counts the rest of the block as used.
            recordLength = block.length - start;
        }

        return recordLength;
    }


    /**
     * Passes trace records based on the current channel ID
     */
    @Override
    protected void processBlock(final int offset, final byte[] block) {

        // Only a record's start is checked against offset+m_BlockSize, so a record may run past
        // the block.
        for (int i = offset; (i < block.length) && (i < (offset+m_BlockSize)); ) {

            // skip a zero byte before the record
            if (block[i] == 0x00) {
                // If this was the last byte, pushRecord returns 0 and the loop ends.
                i++;
            }

            i += pushRecord(i, block);
        }
    }


    public int getCurrentID() {
        return m_CurID;
    }

}
