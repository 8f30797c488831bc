package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;

import java.io.IOException;

/**
 * Represents a single client of Semihosting. SemihostingClients implement
 * the Input XOR the Output handlers. In the call to *initialise* clients are given
 * the SemihostingMultiplexor they are assigned to. At any time clients can notify
 * they have an input received event that can be read by calling *handleInput*.
 * This is a blocking call and can assume there will be no interruptions if the
 * input ready call was made.
 * Clients can close at any time and they also notify such at which point a call to
 * *cleanup* is made to allow them to release any resources.
 *
 */
public abstract class SemihostingClient {
    protected static final int EOF = -1;
    private SemihostingMultiplexer multiplexor;

    /**
     * Create info about this input client incl. its type.
     * @return the {@link ISemihostingClientInfo} for this client.
     */
    public abstract ISemihostingClientInfo getClientInfo();

    /**
     * Called when this client is added to a {@link SemihostingMultiplexer}.
     * @param multiplexer the {@link SemihostingMultiplexer} that this client is being added to.
     */
    protected void initialise(final SemihostingMultiplexer multiplexer) {
        this.multiplexor = multiplexer;
    }

    /**
     * Called to let the client release its resources.
     */
    protected void cleanup() {
        // default does nothing
    }

    /**
     * Called by a {@link SemihostingClient} to notify {@link SemihostingClient#handleInput()} should be called.
     */
    protected void inputReady() {
        this.multiplexor.inputReady(this);
    }

    /**
     * Get the number of bytes currently available.
     *
     * @return how many bytes can be read.
     * @throws IOException if an I/O error occurs
     */
    public int availableInput() throws IOException {
        return 0;
    }

    /**
     * Called by {@link SemihostingMultiplexer} when input is ready.
     * Returns 1 if data is available before returning,
     * otherwise EOF (aka -1) if the input steam has closed.
     * Can also return hasMore, a flag indicating if there's more data to come
     *
     * @throws IOException if an I/O error occurs
     * @throws UnsupportedOperationException If the SemihostingClient does not support input
     *
     * @return the result
     */
    protected InputResult handleInput() throws IOException {
        throw new UnsupportedOperationException("This SemihostingClient does not support input");
    }

    /**
     * Called by {@link SemihostingMultiplexer} when input is ready.
     * Returns the number of bytes read,
     * otherwise EOF (aka -1) if the input steam has closed.
     * Can also return hasMore, a flag indicating if there's more data to come
     * Copies at most length bytes to buffer
     *
     * @throws IOException if an I/O error occurs
     * @throws UnsupportedOperationException If the SemihostingClient does not support input
     *
     * @return the result
     */
    protected InputResult handleInput(final byte[] buf, int offset, int length) throws IOException {
        throw new UnsupportedOperationException("This SemihostingClient does not support input");
    }

    /**
     * Called by {@link SemihostingMultiplexer} when output is ready.
     *
     * @param length The number of bytes of Semihosting
     *               data to output.
     * @param offset The offset to start writing from.
     *
     * @throws IOException if an I/O error occurs
     *
     */
    protected void handleOutput(byte[] data, int offset, final int length) throws IOException {
        // do nothing
    }


    /**
     * Called by {@link SemihostingMultiplexer} when error Semihosting request is made.
     *
     * @param length the number of bytes to output
     *
     * @throws IOException if an I/O error occurs
     *
     */
    protected void handleError(byte[] data, int offset, final int length) throws IOException {
        // do nothing
    }

    /**
     * Used by {@link SemihostingClient#handleInput()} to return the input result.
     */
    public static class InputResult {
        private int data;
        private boolean hasMore;

        /**
         * Creates a new {@link InputResult} instance.
         * @param data The actual data.
         * @param hasMore 1 or more bytes of data can be read before returning on the next call.
         */
        public InputResult(int data, final boolean hasMore) {
            this.data = data;
            this.hasMore = hasMore;
        }

        /**
         * Get the data for this result.
         * @return data
         */
        public int data() {
            return this.data;
        }

        /**
         * Check if this result object indicates that no data is available. 
         * @return true if the data field represents an EOF condition, otherwise false.    
         */
        public boolean wasEOF() {
            return this.data == EOF ? true : false;
        }

        /**
         * Test to determine if more subsequent data is available.
         * @return <code>true</code> if a future call to handleInput
         *     returns without blocking, other <code>false</code>.
         */
        public boolean hasMore() {
            return this.hasMore;
        }
    }
}
