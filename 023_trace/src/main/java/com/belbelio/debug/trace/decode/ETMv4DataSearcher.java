/*
 * Scans a whole ETMv4 data trace stream and reports each data transfer whose value and address
 * both fall within the inclusive ranges given to the constructor. beginSearch wraps the capture in
 * a TraceReaderDTSLSource, feeds it to a TraceDecoderETM4XData, and an anonymous ITraceCollector
 * receives decoded records in stream order. Timestamp records update a running time, address
 * records are stored per P1 key, and value records are matched against the address last stored for
 * the same key. The listener gets progress at most about every 500ms, a call for each match, and
 * done only when decoding ends with TraceDecodeStopException.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IETMv4TraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.events.trace.TraceDecodeStopException;

/**
 * Searches the ETMv4 data stream for value hits
 */
public class ETMv4DataSearcher extends DataSearcher {

    private IETMv4TraceSource mTraceSource;
    private ITraceCapture mTraceCapture;

    /**
     * Range bounds are inclusive at both ends and are compared as unsigned 64-bit values.
     */
    private long mStartAddress;
    private long mEndAddress;
    private long mStartData;
    private long mEndData;

    /** max buffer size to use */
    private static final long MAX_BUFFER_CHUNK = 32 * 1024l;

    /**
     * New data searcher.
     * @param startAddress Start address of search range (inclusive).
     * @param endAddress End address of search range (inclusive).
     * @param startData Start data of search range (inclusive).
     * @param endData End data of search range (inclusive).
     * @param traceSource Trace source to pull data from.
     * @param traceCapture Trace capture which backs the trace source.
     */
    public ETMv4DataSearcher(final long startAddress, final long endAddress, final long startData, final long endData, final IETMv4TraceSource traceSource, final ITraceCapture traceCapture) {
        this.mStartAddress = startAddress;
        this.mEndAddress = endAddress;

        this.mStartData = startData;
        this.mEndData = endData;

        this.mTraceSource = traceSource;
        this.mTraceCapture = traceCapture;
    }

    /**
     * Search over the entire trace buffer.
     */
    @SuppressWarnings("boxing")
    @Override
    public void beginSearch(final DataSearchListener listener) throws DTSLException, TraceDecodeBufferException {
        // read all data in at highest level element
        final long start = 0;
        // Starting at 0 with a length of Long.MAX_VALUE makes the reader cover the entire capture
        // buffer.
        final long length = Long.MAX_VALUE;
        // The P1 key count sizes the per-key arrays below, so every P1 key in the stream must be
        // below this count.
        final int numP1Keys = this.mTraceSource.getNumP1Keys();
        final int dataValueSize = this.mTraceSource.getDataValueSize();

        // adjust to ensure unsigned comparisons work correctly
        final long adjStartAddress = this.mStartAddress + Long.MIN_VALUE;
        // Adding Long.MIN_VALUE flips the sign bit so signed comparison orders values as unsigned:
        // 0 becomes Long.MIN_VALUE (smallest) and all-ones becomes Long.MAX_VALUE (largest).
        final long adjEndAddress = this.mEndAddress + Long.MIN_VALUE;
        final long adjStartData = this.mStartData + Long.MIN_VALUE;
        final long adjEndData = this.mEndData + Long.MIN_VALUE;

        // The reader pulls the stream in chunks of at most MAX_BUFFER_CHUNK, 32768 bytes.
        final TraceReaderDTSLSource traceReaderDTSLSource = new TraceReaderDTSLSource(start, length, this.mTraceSource.dataStreamID(), new TraceCaptureAdapter(this.mTraceCapture), null,
                MAX_BUFFER_CHUNK);
        final TraceDecoderETM4XData traceDecoderETM4XData = new TraceDecoderETM4XData(traceReaderDTSLSource, this.mTraceSource);

        try {
            traceDecoderETM4XData.process(new ITraceCollector() {
                long hitCount = 0;
                // Per-key slots start at 0, so a value that arrives before any address for its key
                // is matched against address 0.
                long[] adresses = new long[numP1Keys];
                long[] positions = new long[numP1Keys];
                long[] timestamps = new long[numP1Keys];
                // lastAddress is shared by all P1 keys, unlike the per-key arrays.
                long lastAddress = 0;
                long timestamp = 0;
                /** Used for updating progress */
                private long time = System.currentTimeMillis();

                @Override
                public void addTraceRecord(final TraceRecord record) throws TraceDecodeStopException {

                    // allow updates to the UI every 500ms
                    if ((System.currentTimeMillis() - this.time) > 500) {
                        this.time = System.currentTimeMillis();
                        listener.progress(traceReaderDTSLSource.getApproximateBufferPosition());
                    }
                    if (record instanceof TraceRecordTimestamp) {
                        final TraceRecordTimestamp ts = (TraceRecordTimestamp) record;
                        this.timestamp = ts.getTimestamp();

                    } else if (record instanceof TraceRecordDataTrace.DataAddress) {
                        final TraceRecordDataTrace.DataAddress addressRecord = (TraceRecordDataTrace.DataAddress) record;
                        final int dataAddressSize = addressRecord.getDataAddressSize();
                        // An address size of 0 means the record carries no address, so it is
                        // derived from the previous one: lastAddress 0x1000 with dataValueSize 4
                        // gives 0x1004.
                        final long address = (dataAddressSize == 0) ? this.lastAddress + dataValueSize : addressRecord.getDataAddress();
                        this.lastAddress = address;
                        final int p1key = addressRecord.getP1Key();
                        this.adresses[p1key] = address;
                        this.positions[p1key] = addressRecord.getApproximateBufferLocation();
                        // The match reports the timestamp current when the address arrived, not
                        // when the value arrived.
                        this.timestamps[p1key] = this.timestamp;
                    } else if (record instanceof TraceRecordDataTrace.DataValue) {
                        final TraceRecordDataTrace.DataValue valueRecord = (TraceRecordDataTrace.DataValue) record;
                        final long value = valueRecord.getData();
                        final int p1key = valueRecord.getP1Key();

                        // adjust to ensure unsigned comparisons work correctly
                        final long adjValue = value + Long.MIN_VALUE;
                        // The value range is checked first; the stored address is only looked up
                        // and tested for values inside it.
                        if (adjValue >= adjStartData && adjValue <= adjEndData) {
                            final long matchedAddress = this.adresses[p1key];
                            final long adjAddress = matchedAddress + Long.MIN_VALUE;

                            if (adjAddress >= adjStartAddress && adjAddress <= adjEndAddress) {
                                // Pre-incrementing numbers the first match 1; the buffer location
                                // comes from the value record, not the address record.
                                final DataSearchMatch match = new DataSearchMatch(++this.hitCount, matchedAddress, value, this.timestamps[p1key], valueRecord.getApproximateBufferLocation());
                                listener.matchFound(match);
                            }
                        }
                    }
                }
            });
        } catch (final TraceDecodeStopException e) {
            // A normal return from process does not reach this call.
            listener.done();
        }
    }

}
