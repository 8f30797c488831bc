package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.MiscUtils;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceBufferStatusEvent;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceListener;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.util.Collection;
import java.util.Collections;

/**
 *           Decorator that extends {@link StoredStreamingTraceCapture} to add
 *           storage caching capabilities.
*/
public class CachingStreamingTraceCapture extends StoredStreamingTraceCapture
{
    /**
     *         Receive status messages passed through the listener chain.
    */
    private class StatusListener implements ITraceListener
    {
        @Override
        public void traceStarted(ITraceCapture source) {}

        @Override
        public void traceStopped(ITraceCapture source, StopReason traceSatus, long time) {}

        @Override
        public void traceBufferCleared(ITraceCapture source) {}

        @Override
        public void message(ITraceCapture source, MessageLevel level, String msg)
        {
            notifyMessage(level, msg);
        }

        @Override
        public void statusChange(ITraceBufferStatusEvent status)
        {
            final long currentCaptureSize = status.currentBytesStored();
            // A status update is accepted only if it lies between zero and the max capture size
            // and is a whole number of store blocks. For example, with a block size of 16 and a
            // max of 1024, 48 is accepted but 50 or 1040 throw.
            if ((currentCaptureSize < 0) || (currentCaptureSize > getMaxCaptureSize()) ||
                    ((currentCaptureSize % traceDeviceStoreBlockSize) != 0))
            {
                throw new IllegalStateException(Messages.INVALID_BUFFER_UPDATE_RECEIVED.format(
                        getMaxCaptureSize(), traceDeviceStoreBlockSize,
                        currentCaptureSize).getLocalisedValue());
            }

                // This count becomes getTraceDataAvailable(), which caps how far reads from the
                // store may go.
                setBytesCapturedOnStore(currentCaptureSize);

            // The wrap flag is only ever set here, never cleared, so a later unwrapped status does
            // not undo it.
            if (status.isWrapped())
            {
                setHasWrapped(true);
            }

            notifyStatusChange(status);
        }
    }

    /**
     * Granularity of the trace device store. Every streamed read must start and end on a multiple
     * of this.
     */
    private final int traceDeviceStoreBlockSize;

    private final ITraceListener statusListener = new StatusListener();

    /**
     *         Number of bytes available to be read from the trace device.
    */
    private long bytesCapturedOnStore;

    public CachingStreamingTraceCapture(IConfiguration configuration,
            IStreamingTraceCapture streamingTrace, String name, long maxCaptureSize,
            int maxCaptureSizeAlignment, long cacheFileSize, int cacheBlockSize,
            int traceDeviceStoreBlockSize)
            throws DTSLException
    {
        // The size checks run after super() because they use m_CacheBlockSize and
        // getMaxCaptureSize(), which are set there.
        super(configuration, streamingTrace, name, maxCaptureSize, maxCaptureSizeAlignment,
                cacheFileSize, cacheBlockSize);
        this.traceDeviceStoreBlockSize = traceDeviceStoreBlockSize;
        validateSizes();
    }

    /**
     *         Simplified constructor using the default sizes and a store block
     *         size of 1.
    */
    public CachingStreamingTraceCapture(IConfiguration configuration,
            IStreamingTraceCapture streamingTrace, String name)
            throws DTSLException
    {
        super(configuration, streamingTrace, name);
        traceDeviceStoreBlockSize = 1;
        validateSizes();
    }

    /**
     * The cache block size and max capture size must each be a non-zero multiple of the store
     * block size. For example, with a store block of 512, a cache block of 4096 passes, while 256
     * or 1000 throw. A store block size of zero fails on the modulo with an ArithmeticException.
     */
    private void validateSizes()
    {
        if ((m_CacheBlockSize < traceDeviceStoreBlockSize) ||
                ((m_CacheBlockSize % traceDeviceStoreBlockSize) != 0))
        {
            throw new IllegalArgumentException("Cache block size (" + m_CacheBlockSize +
                    ") must be a multiple of the store block size (" +
                traceDeviceStoreBlockSize + ")");
        }

        if ((getMaxCaptureSize() < traceDeviceStoreBlockSize) ||
                ((getMaxCaptureSize() % traceDeviceStoreBlockSize) != 0))
        {
            throw new IllegalArgumentException("Max capture size (" + getMaxCaptureSize() +
                    ") must be a multiple of the store block size (" +
                traceDeviceStoreBlockSize + ")");
        }
    }

    /**
     * Status from the streaming source goes through StatusListener, so the stored byte count and
     * wrap flag stay current.
     */
    @Override
    protected ITraceListener getStatusListener()
    {
        return statusListener;
    }

    /**
     * No live listeners are registered. Data reaches the cache only through
     * streamBytesIntoCache().
     */
    @Override
    protected TupleList<IStreamingTraceListener, Collection<Integer>> getLiveStreamingListeners()
    {
        return new TupleList<>();
    }

    /**
     *         Setter to synchronize updates from the {@link StatusListener}.
     *         @param bytesCapturedOnStore
    */
    private synchronized void setBytesCapturedOnStore(long bytesCapturedOnStore)
    {
        this.bytesCapturedOnStore = bytesCapturedOnStore;
    }

    /**
     * This is synchronized with the setter and clearTrace(), so a reader never sees the count
     * mid-clear.
     */
    @Override
    protected synchronized long getTraceDataAvailable()
    {
        return bytesCapturedOnStore;
    }

    @Override
    public long getTriggerPosition() throws DTSLException
    {
        return m_StreamingTrace.getTriggerPosition();
    }

    /**
     * {@inheritDoc}
     *
     * @note Synchronised with
     *       {@link CachingStreamingTraceCapture#getTraceDataAvailable()}
    */
    @Override
    public synchronized void clearTrace() throws DTSLException
    {
        // The available count is zeroed before the base clear, under the same lock, so no read can
        // use the old count against a cleared cache.
        setBytesCapturedOnStore(0);
        super.clearTrace();
    }

    /**
     *         Read the trace store in order to fill the cache if needed.
     *         Request all other data for the pipeline.
     *
     *         @param pipeline
    */
    @Override
    protected void readTraceData(final DataPipeline pipeline) throws DTSLException
    {
        // The loop alternates between serving cached bytes and filling the next gap from the
        // store. Each fill must cache the gap, or the loop repeats the same request.
        long curPos = pipeline.getReadStart();
        long bytesLeft = pipeline.getReadSize();
        while (bytesLeft > 0)
        {
            final long bytesFromCache = m_TraceCache.readFromCache(curPos, bytesLeft, pipeline);
            curPos += bytesFromCache;
            bytesLeft -= bytesFromCache;
            if (bytesLeft == 0)
            {
                break;
            }

            final long bytesFromTraceDevice = m_TraceCache.getUncachedBytes(curPos, bytesLeft);
            // The gap is widened to whole store blocks. For example, with a block of 512, curPos
            // 1000 and 100 uncached bytes give start 512 and end 1536, so 1024 bytes are streamed.
            final long startByte = MiscUtils.roundDownToBlock(curPos, traceDeviceStoreBlockSize);
            final long endByte =
                    MiscUtils.roundUpToBlock(curPos + bytesFromTraceDevice, traceDeviceStoreBlockSize);
            streamBytesIntoCache(startByte, endByte - startByte);
        }
    }

    /**
     *         Stream data from the store into the cache. A single, block
     *         aligned device read must result from the requested range.
     *
     *         @param startByte
     *         @param numBytes
     */
    private void streamBytesIntoCache(long startByte, long numBytes)
            throws DTSLException
    {
        /*
         * There are two ranges, (1) the range of bytes cached, and (2) the range
         * of bytes we wish to capture. The start and end markers of each range
         * govern what segments we should read. In particular, the cached range
         * will actually cover a range larger than the trace device's block size,
         * but we only want to read the trace device's block size one at a time
         */
        final TupleList<Long, Long> traceDeviceReads = m_TraceCache.calculateRequiredReads(startByte,
                numBytes, getTraceDataAvailable(), getTraceDataAvailable());
        // ensure that only one device read in the form <long, long> tuple is
        // calculated
        if (traceDeviceReads.size() != 1)
        {
            throw new UnsupportedOperationException("A single device read should have been calculated");
        }
        final Tuple<Long, Long> soleRead = traceDeviceReads.get(0);
        // The calculated read may cover a wider range than was asked for. From here on, its range
        // is the one streamed and checked.
        startByte = soleRead.ta;
        numBytes = soleRead.tb;

        // check aligned for streaming read
        if (((startByte % traceDeviceStoreBlockSize) != 0) ||
                ((numBytes % traceDeviceStoreBlockSize) != 0))
        {
            throw new UnsupportedOperationException(
                    "The position and number of bytes to read must be aligned to the hardware block size");
        }

        // The write position is set before the listener is attached, so the first incoming byte
        // lands at startByte.
        setWritePos(startByte);
        setIsActive(true);
        try
        {
            // listen for incoming data of every format
            m_StreamingTrace.addStreamingTraceListener(m_CacheListener,
                    Collections.singleton(Integer.valueOf(-1)));
            try
            {
                m_StreamingTrace.streamTraceFromStore(startByte, numBytes);
            }
            finally
            {
                // streamTraceFromStore() must return before the listener is removed. Data still
                // buffered is then flushed to the cache.
                m_StreamingTrace.removeStreamingTraceListener(m_CacheListener);
            }
            writeRemainingDataToCache();
        }
        finally
        {
            setIsActive(false);
        }

        // compare number of bytes requested and number of bytes streamed to
        // cache
        final long bytesStreamed = getWritePos() - startByte;
        if (bytesStreamed != numBytes)
        {
            throw new DTSLException(
                    Messages.REQUESTED_DATA_WAS_NOT_RECEIVED.format(numBytes, bytesStreamed));
        }
    }

    /**
     *         {@inheritDoc}
     *         @throws UnsupportedOperationException
    */
    @Override
    public long setMaxCaptureSize(long size) throws DTSLException
    {
        // This always throws. The capture size is fixed by the constructor.
        throw new UnsupportedOperationException(
                "The max capture size is fixed as the store size (" +
            this.getMaxCaptureSize() + " B)");
    }
}
