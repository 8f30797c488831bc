package com.belbelio.debug.dtsl.decoders.stm;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.ISTMObjectReceiver;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.ISTMSourceMatcher;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMDecodeException;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STPNibbleQueue;
import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.STP_VERSION;
import com.belbelio.debug.dtsl.interfaces.ISourceReader;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;

/**
 * Decodes STM data for a specific channel.
 */
public class STMChannelReader
{
    public STMChannelReader(String name, ITraceCapture traceDevice, ISTMSourceMatcher sourceMatcher) {
        // This name also identifies the borrower when a source reader is taken from the trace
        // device.
        this.name = String.format("%s:STM[%s]", name, sourceMatcher.toString());
        this.traceDevice = traceDevice;

        stpNibbleQueue = new STPNibbleQueue();
        // The generator consumes the same queue that read() fills, so both must share this
        // instance.
        stmObjectGenerator = new STMObjectGenerator(stpNibbleQueue, sourceMatcher);
    }

    public String getName() {
        return name;
    }

    /**
     * Reset the nibble queue.
     */
    public void reSync() {
        // Buffered nibbles, including any partial packet, are dropped.
        stpNibbleQueue.flush();
    }

    /**
     * Let the object generator assume it is already synced.
     */
    public void assumeSynced() {
        stmObjectGenerator.assumeSynced();
    }

    /**
     * Set the timestamp format expected when decoding timestamps.
     *
     * @param stpTimestampFormat    - expected timestamp format
     */
    public void setTimestampFormat(STP_VERSION.STPV2VERSION stpTimestampFormat) {
        stmObjectGenerator.setTimestampFormat(stpTimestampFormat);
    }

    public void read(int sourceATBID, long position, long size, ISTMObjectReceiver stmObjectSink, long [] nextPos) throws DTSLException {
        // A reader is borrowed for each call and is returned even if decoding throws.
        ISourceReader reader = traceDevice.borrowSourceReader(name, sourceATBID);
        try {
            read(position, size, stmObjectSink, nextPos, reader);
        } finally {
            traceDevice.returnSourceReader(reader);
        }
    }

    public void read(long position, long size, ISTMObjectReceiver stmObjectSink, long [] nextPos, ISourceReader reader) throws DTSLException {
        // The buffer is sized from the requested size cast to int, not from the amount actually
        // read.
        byte[] rawData = new byte[(int)size];
        long sizeRead = reader.read(position, size, rawData, nextPos);

        // A read of zero or fewer bytes leaves the queue and generator untouched.
        if(sizeRead > 0) {
            // each byte of data is 2 nibbles
            int numNibbles = (int)(2*sizeRead);
            // Append the data to the existing nibble queue
            stpNibbleQueue.appendData(rawData, numNibbles);

            // Generate any stm objects that can be generated from the data we have.
            try
            {
                // Any unknown-STP-packet markers in the normal stream of STP packets will get translated into
                // STMDecodeError objects for the model to catch.
                stmObjectGenerator.generate(stmObjectSink, STMObjectGenerator.ThrowModel.GENERATE_STMDECODEERROR_OBJECTS);
            }
            catch(STMDecodeException e)
            {
                // Only the message text is carried over; the STMDecodeException is not kept as the
                // cause.
                throw new DTSLException(e.getLocalizedMessage());
            }
        }
    }

    private ITraceCapture traceDevice;
    private String name;
    private STPNibbleQueue stpNibbleQueue;
    private STMObjectGenerator stmObjectGenerator;
}
