/*
 * Serves a fixed byte array as the single stream of a capture device for decoder tests; the int
 * constructor keeps the low 8 bits of each value, so 0x80 arrives as one byte.
 */
package com.belbelio.debug.trace.decode;

/**
 * A capture device whose only stream holds the given bytes.
 */
public class ByteCapture implements TraceReaderDTSLSource.SourceSupportingStreamIDs {

    private final byte[] mBytes;

    public ByteCapture(int... bytes) {
        mBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            mBytes[i] = (byte) bytes[i];
        }
    }

    @Override
    public long getCaptureSize() {
        return mBytes.length;
    }

    @Override
    public long readFromStreamID(String id, int streamID, long position, long bytesToRead, byte[] result, long[] amountRead) {
        // Copies what remains up to the request: 10 bytes read at position 8 with 4096 requested
        // gives 2.
        int count = (int) Math.min(bytesToRead, mBytes.length - position);
        System.arraycopy(mBytes, (int) position, result, 0, count);
        return count;
    }

    @Override
    public String getName() {
        return "capture";
    }
}
