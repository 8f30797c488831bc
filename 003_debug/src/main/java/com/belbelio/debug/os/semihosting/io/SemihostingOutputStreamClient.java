/*
 * Passes output to one OutputStream and only for the channels its two flags enable. The
 * multiplexer hands every client each stdout and each stderr write. handleOutput and handleError
 * forward a chunk only when their own flag is set. With both flags set, both channels share the
 * stream. Each forwarded chunk is flushed at once.
 */
package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.SemihostingClientType;
import com.belbelio.debug.os.semihosting.SemihostingClientInfo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple client for sending output to an OutputStream.
 */
public class SemihostingOutputStreamClient extends SemihostingClient {

    private final OutputStream output;
    private final SemihostingClientType type;
    private final boolean outputConnected;
    private final boolean errorConnected;

    public SemihostingOutputStreamClient(final OutputStream output, final SemihostingClientType type,
            final boolean outputConnected, final boolean errorConnected) {
        super();
        this.output = output;
        this.type = type;
        this.outputConnected = outputConnected;
        this.errorConnected = errorConnected;
    }

    @Override
    public ISemihostingClientInfo getClientInfo() {
        // Reports no input and the two flags as the stdout and stderr connections, so the info
        // matches which writes are forwarded.
        return new SemihostingClientInfo(-1, type, false, outputConnected, errorConnected );
    }

    @Override
    protected void handleError(byte[] data, int offset, int length) throws IOException {
        if (errorConnected) {
            output.write(data, offset, length);
            // The flush after each write sends the chunk on at once instead of leaving it in any
            // buffering inside the stream.
            output.flush();
        }

    }

    @Override
    protected void handleOutput(byte[] data, int offset, int length) throws IOException {
        if (outputConnected) {
            output.write(data, offset, length);
            output.flush();
        }

    }

}
