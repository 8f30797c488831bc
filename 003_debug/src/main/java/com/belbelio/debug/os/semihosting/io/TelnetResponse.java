package com.belbelio.debug.os.semihosting.io;

import java.nio.ByteBuffer;

/**
 * Converts an output response that can be sent to a remote client connected
 * over a TCP socket. Converts all line endings to carriage return and line feed
 * to ensure a standard end of line delimiter that works over telnet/raw
 * protocols.
 *
 */
public class TelnetResponse {

    /** Line feed character. */
    private static final byte LF = 10;

    /** Carriage return character. */
    private static final byte CR = 13;

    /** Output buffer to send back to a remote client. */
    private final ByteBuffer output;

    /**
     * Constructs a response by parsing output data into a buffer to
     * send to a remote client.
     *
     * @param data
     *            output data received from target
     * @param offset
     *            offset where new output starts
     * @param length
     *            length of new output
     */
    public TelnetResponse(byte[] data, int offset, int length) {
        output = processLineEndings(data, offset, length);
    }

    /**
     * Returns output data to send to a remote client.
     *
     * @return output buffer
     */
    public ByteBuffer output() {
        return output;
    }

    /**
     * Converts all line ending feeds to a common delimiter.
     *
     * @param data
     *            output data received from target
     * @param offset
     *            offset where new output starts
     * @param length
     *            length of new output
     * @return output buffer with normalized line endings
     */
    private ByteBuffer processLineEndings(byte[] data, int offset, int length) {
        // Allocate more space for extra carriage returns (1 per line feed).
        int count = 0;
        for (int i = offset; i < offset + length; i++) {
            if (data[i] == LF) {
                count += 1;
            }
        }
        ByteBuffer buffer = ByteBuffer.allocate(length + count);
        for (int i = offset; i < offset + length; i++) {
            if (data[i] == LF && (i == offset || data[i - 1] != CR)) {
                buffer.put(CR);
            }
            buffer.put(data[i]);
        }
        buffer.flip();
        return buffer;
    }
}
