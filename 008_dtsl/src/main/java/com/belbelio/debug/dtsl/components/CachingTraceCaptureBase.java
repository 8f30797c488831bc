package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.TraceCache;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceCache;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 *          Decorator class for {@link TraceCapture} to add caching capabilities
 *          to a trace capture component. This allows all the caching capabilities
 *          of this class to be added to any trace capture component, with the
 *          required customisations.
*/
public class CachingTraceCaptureBase extends ConnectableTraceCaptureBase
        implements ITraceCache
{
    private static final long TRACE_CACHE_FILE_SIZE = 64 * 1024 * 1024; // 64
                                                                        // MiB

    private TraceCache traceCache;

    private boolean cachingEnabled = true;

    public CachingTraceCaptureBase(IConfiguration configuration, String name,
            long maxBufferSize, int cacheBlockSize) throws DTSLException
    {
        super(configuration, name);

        // The cache is an anonymous subclass only so that its directory can come from the
        // configuration.
        traceCache = new TraceCache(maxBufferSize, TRACE_CACHE_FILE_SIZE, cacheBlockSize)
        {
            /*
             * Use the configuration's temporary directory for the
             * trace cache, if it has one
             */
            @Override
            protected File getCacheDir() throws IOException
            {
                File cacheDir = configuration.getTemporaryDirectory();
                if (cacheDir != null)
                {
                    return cacheDir;
                }
                // default cache directory
                return super.getCacheDir();
            }
        };
    }

    /**
     * Retrieve a block of data
     *
     * @param pipeline supplies the position to read trace data from in bytes
     *            and the number of bytes to read, and receives the data.
     *
     * @throws DTSLException
     */
    @Override
    public void getDataFromBuffer(final DataPipeline pipeline) throws DTSLException
    {
        long startBytes = pipeline.getReadStart();
        long endBytes = startBytes + pipeline.getReadSize();

        final long size = endBytes - startBytes;

        if (hasCachingEnabled())
        {
            // Both paths push data into the pipeline. The single flush below sends it on.
            cacheData(startBytes, size, pipeline, getRecommendedReadSize()); // it
                                                                             // also
                                                                             // handles
                                                                             // this
                                                                             // pipe
                                                                             // line
        }
        else
        {
            readDirectlyFromTraceDevice(startBytes, size, pipeline);
        }

        pipeline.flush();
    }

    private void cacheData(final long position, final long size, DataPipeline pipeline,
            final long recommendedReadSize) throws DTSLException
    {

        long curPos = position;
        long bytesLeft = size;

        // Each pass serves the cached prefix, then fetches the next uncached run from the device.
        while (bytesLeft > 0L)
        {
            try
            {
                final long bytesFromCache = traceCache.readFromCache(curPos, bytesLeft, pipeline);
                curPos += bytesFromCache;
                bytesLeft -= bytesFromCache;
            }
            catch (DTSLException e)
            {
                // should never get here unless there is a read error
                readDirectlyFromTraceDevice(curPos, bytesLeft, pipeline);
                return;
            }

            if (bytesLeft == 0)
                break;

            long bytesFromTraceDevice = 0;
            try
            {
                bytesFromTraceDevice = traceCache.getUncachedBytes(curPos, bytesLeft);
            }
            catch (DTSLException e)
            {
                readDirectlyFromTraceDevice(curPos, bytesLeft, pipeline);
                return;
            }

            // The position advances past a device run only when the cache reports uncached bytes.
            if (bytesFromTraceDevice > 0)
            {
                requestTraceDeviceRead(curPos, bytesFromTraceDevice, recommendedReadSize, pipeline);
                curPos += bytesFromTraceDevice;
                bytesLeft -= bytesFromTraceDevice;
            }
        }
    }

    // perform read methods
    private void requestTraceDeviceRead(final long position, final long size, final long recommendedReadSize,
            DataPipeline pipeline) throws DTSLException
    {

        // Calculated reads may start before position and run past its end. They are cached whole,
        // but only the requested part is pushed.
        final TupleList<Long, Long> traceDeviceReads = traceCache.calculateRequiredReads(position, size,
                recommendedReadSize, getTraceDataAvailable());

        // This assumes the requested range fits in an int.
        int bytesLeft = (int) size;
        for (int i = 0; i < traceDeviceReads.size(); i++)
        {
            final Tuple<Long, Long> requestedRead = traceDeviceReads.get(i);
            final long requestedPosition = requestedRead.ta;
            final long requestedSize = requestedRead.tb;

            final ByteBuffer data = readFromTraceDevice(requestedPosition, requestedSize);
            traceCache.writeTraceData(requestedPosition, data);

            // push data to pipeline, but only push required range
            int dataPosition = 0;
            int dataSize = (int) requestedSize;

            // The first read is trimmed at the front. For example, for position 1000 with a read
            // at 768 of 512 bytes, the push starts at offset 232 with 280 bytes.
            if (i == 0)
            {
                dataPosition = (int) (position - requestedPosition);
                dataSize -= dataPosition;
            }

            // The last read pushes only what is still owed, which trims any bytes past the
            // requested end.
            if (i == traceDeviceReads.size() - 1)
            {
                dataSize = bytesLeft;
            }

            pipeline.push(data.array(), dataPosition, dataSize);

            bytesLeft -= dataSize;
        }
    }

    protected ByteBuffer readFromTraceDevice(final long position, final long size) throws DTSLException
    {
        // placeholder, do not use base class directly
        // subclasses should overrided this function with a valid implementation
        return ByteBuffer.wrap(new byte[1]);
    }

    private void readDirectlyFromTraceDevice(long position, long size, DataPipeline pipeline) throws DTSLException
    {
        final ByteBuffer traceBuf = readFromTraceDevice(position, size);
        // The whole backing array is pushed, so the returned buffer's array must hold exactly the
        // bytes read.
        pipeline.push(traceBuf.array());
    }

    // public interface methods for cache manipulation
    public void clearCachedTrace() throws DTSLException
    {
        traceCache.clearCachedTrace();
    }

    public void setCachingEnabled(final boolean enable)
    {
        cachingEnabled = enable;
    }

    public boolean hasCachingEnabled()
    {
        return cachingEnabled;
    }

    public void setMaxBufferSize(long size) throws DTSLException
    {
        traceCache.setMaxBufferSize(size);
    }

    public void setCacheParameters(long fileSize, long blockSize) throws DTSLException
    {
        traceCache.setCacheParameters(fileSize, blockSize);
    }
}
