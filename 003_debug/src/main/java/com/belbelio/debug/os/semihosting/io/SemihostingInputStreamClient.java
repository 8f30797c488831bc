package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.SemihostingClientType;
import com.belbelio.debug.os.semihosting.SemihostingClientInfo;
import com.belbelio.io.EndOfStreamListener;
import com.belbelio.io.InterruptibleInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Class to handle input using a stream for a semihosting client.
 */
public class SemihostingInputStreamClient extends SemihostingClient {

    private final FillThread filler;
    /**
     * Capacity 256: put() in the fill thread blocks once the buffer is full, so reading from the
     * stream pauses until handleInput drains bytes.
     */
    private final BlockingQueue<Integer> buffer = new ArrayBlockingQueue<Integer>(256);
    /**
     * Held by the fill thread while it signals inputReady() and by the array read while it drains,
     * so a notification cannot interleave with a multi-byte read.
     */
    private final Object notificationLock = new Object();
    private final SemihostingClientType type;

    /**
     * Create a new SemihostingInputStreamClient from an InputStream with a specific client type.
     */
    public SemihostingInputStreamClient(final InputStream input, final SemihostingClientType type) {
        filler = new FillThread(input);
        this.type = type;
    }

    @Override
    public ISemihostingClientInfo getClientInfo() {
        // Reports this client as input only: the output and error flags are false.
        return new SemihostingClientInfo(-1, type, true, false, false);
    }

    @Override
    protected void initialise(SemihostingMultiplexer multiplexer) {
        super.initialise(multiplexer);
        // The fill thread is started only after super.initialise, so its first inputReady() call
        // comes after the multiplexer has been handed over.
        filler.start();
    }

    @Override
    protected void cleanup() {
        // kill() sets the finished flag and interrupts the fill thread; join() then waits until the
        // fill thread has left its loop.
        filler.kill();

        try {
            filler.join();
        } catch (InterruptedException e) {
            // Restore the interrupt status rather than swallow it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Return the number of bytes that can be read. These bytes can be read without blocking using the read methods.
     * @return the number of bytes that can be read.
     */
    @Override
    public int availableInput() throws IOException {
        return buffer.size();
    }

    @Override
    protected InputResult handleInput() throws IOException {
        final int data = nextByte();
        return new InputResult(data, haveMore(data));
    }

    @Override
    protected InputResult handleInput(final byte[] data, final int offset, final int length) throws IOException {
        // Example: offset 0, length 4, buffer holding 'a','b': the first take gets 'a', the loop
        // takes 'b', the buffer is empty, so 2 is returned.
        synchronized (notificationLock) {

            // Read the first byte (this will never not be ready, since
            // inputReady() would not be called otherwise)
            final int first = nextByte();

            // If that byte is bad, bail
            if (first == -1) {
                // A -1 first byte is the end marker; it is returned as the result, with no more
                // input reported.
                return new InputResult(-1, false);
            }

            data[offset] = (byte) first;
            int result = 1;
            int value = first;
            // Read up to length bytes as long as they're all ready
            for (int i = offset + 1; i < offset + length && !buffer.isEmpty(); i++) {
                value = nextByte();
                if (value == -1) {
                    break;
                }
                data[i] = (byte) value;
                result++;
            }
            return new InputResult(result, haveMore(value));
        }
    }

    /**
     * Get the next byte, 0 to 255, or -1 at the end of input, blocking until one is available.
     * @throws IOException if interrupted while waiting.
     */
    protected int nextByte() throws IOException {
        try {
            return buffer.take();
        } catch (InterruptedException e) {
            // Interruption while waiting is surfaced as an IOException.
            throw new IOException();
        }
    }

    /**
     * Whether this stream has more ready input.
     */
    protected boolean haveMore(final int result) {
        // The -1 end marker never counts as having more input, even if bytes remain buffered.
        if (result != -1 && !buffer.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    void waitForBuffer(final int size) {
        int waits = 0;
        while (buffer.size() < size) {

            // Polls every 50 ms and throws on the twelfth check, after 11 sleeps (about 550 ms);
            // an interrupt stops the wait without throwing.
            if (waits > 10) {
                throw new IllegalStateException("Buffer is taking too long to fill");
            }

            try {
                Thread.sleep(50);
                waits++;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private class FillThread extends Thread {

        private final InputStream input;
        private volatile boolean finished = false;

        public FillThread(final InputStream stream) {


            super("Debug Engine - InputStreamSemihostingClient.FillThread");

            // isDepleted reports the finished flag to the wrapping stream.
            this.input = new InterruptibleInputStream(stream, new EndOfStreamListener() {

                @Override
                public boolean isDepleted() {
                    return finished;
                }
            });
        }

        public void kill() {
            finished = true;
            interrupt();
        }

        @Override
        public void run() {
            while (! finished) {
                try {

                    final int value = input.read();


                    // End of stream still goes into the buffer below, as -1, so the reader
                    // sees the end; the loop then stops.
                    if (value == -1) {
                        finished = true;
                    }

                    buffer.put(value);

                    // inputReady() runs under notificationLock so it cannot run during an array
                    // read in handleInput.
                    synchronized (notificationLock) {
                        if (!buffer.isEmpty()) {
                            inputReady();
                        }
                    }
                } catch (InterruptedException e) {
                    finished = true;
                } catch (IOException e) {
                    // An I/O failure is passed to the reader as the same -1 marker used for end of
                    // stream.
                    try {
                        buffer.put(-1);
                    } catch (InterruptedException ie) {
                        // Stopped by kill(); no reader is left to signal.
                    }
                    finished = true;
                }
            }
        }
    }
}
