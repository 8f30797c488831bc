package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.SemihostingClientType;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMConnectionProperties;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.io.SemihostingClient.InputResult;
import com.belbelio.debug.os.semihosting.settings.SemihostingStdErrSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingStdInSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingStdOutSetting;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * <p>The class which can then be queried for it's <tt>SemihostingClientInfo</tt> objects to
 * give the user information about how their stdin, stdout and stderr is configured.</p>
 */
public class SemihostingMultiplexer {

    /**
     * A <tt>BlockingDeque</tt> of clients which have input ready, served in the order
     * in which they became ready.
     */
    private final BlockingDeque<SemihostingClient> inputQueue = new LinkedBlockingDeque<SemihostingClient>();

    /** A set of all clients registered with the multiplexer. */
    private final Set<SemihostingClient> clients = new CopyOnWriteArraySet<SemihostingClient>();

    /**
     * Semihosting uses three streams - an input reader, an output writer and an error writer.
     * They're used to read input, write regular output and write error messages respectively.
     * The output and error writers are wrapped in PrintStream. */
    private final InputStream input = new MultiplexedInputStream();
    private final PrintStream output;
    private final PrintStream error;

    /** Private boolean flag so add() can add items - once initialise() has been called,
    * new items are added dynamically. */
    private boolean initialised = false;

    /** A logger for semihosting */
    private static final Log log = LogFactory.getLog(SemihostingMultiplexer.class);

    public SemihostingMultiplexer() {
        // Both streams use the same class; the flag chooses between handleError and handleOutput
        // on each client.
        output = new PrintStream(new MultiplexedOutputStream(false));
        error = new PrintStream(new MultiplexedOutputStream(true));
    }

    /**
     * Returns the client info of every registered client.
     * @return a list of the clients' <tt>ISemihostingClientInfo</tt>.
     */
    public List<ISemihostingClientInfo> getClientInfo() {
        // clients is a CopyOnWriteArraySet, so this loop walks a snapshot and concurrent
        // add/remove cannot make it throw.
        List<ISemihostingClientInfo> infos = new ArrayList<ISemihostingClientInfo>();
        for (SemihostingClient client : clients) {
            infos.add(client.getClientInfo());
                    
        }
        return infos;
    }

    /**
     * Add a client to the multiplexer.
     * @param client The <tt>SemihostingClient</tt> to add to the multiplexer.
     */
    public void add(final SemihostingClient client) {
        // Before initialise() the client is only recorded; after it, the client is initialised at
        // once.
        clients.add(client);
        if (initialised) {
            client.initialise(this);
        }
    }

    /**
     * Remove a client from the multiplexer.
     * @param client The SemihostingClient to remove from the multiplexer.
     */
    public void remove(final SemihostingClient client) {
        clients.remove(client);
        inputQueue.remove(client);
        client.cleanup();
    }

    /**
     * Initialise the multiplexer for duty.
     */
    public void initialise() {
        for (SemihostingClient client : clients) {
            client.initialise(this);
        }
        // Set only after every existing client is initialised. shutdown() does not reset it, so
        // clients added after shutdown are initialised immediately.
        initialised = true;
    }

    /**
     * Shutdown the multiplexer.
     */
    public void shutdown() {
        for (SemihostingClient client : clients) {
            client.cleanup();
        }
        clients.clear();
        inputQueue.clear();
    }

    public InputStream getInputStream() {
        return input;
    }

    public PrintStream getOutputStream() {
        return output;
    }

    public PrintStream getErrorStream() {
        return error;
    }

    void inputReady(final SemihostingClient client) {
        // Only registered clients may queue input; the contains check keeps each client in the
        // queue at most once.
        if (!clients.contains(client)) {
            throw new IllegalArgumentException("Client must be registered with multiplexer");
        }

        // Add the given client to the ready queue. It has data.
        synchronized (inputQueue) {
            if (!inputQueue.contains(client)) {
                // we must not admit duplicates
                inputQueue.add(client);
            }
        }
    }

    /**
     * Input stream which handles input from the multiplexer.
     * <p><b>Note:</b> To correctly handle input from streams, <b>prefer</b>
     * reads into arrays to one-bytereads.</p>
     * <p>If you absolutely have to use byte-at-a-time reads, consider a wrapper
     * class, e.g. {@link java.io.BufferedInputStream} to handle the sequential requests.</p>
     *
     */
    private class MultiplexedInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            try {
                // Blocks until some client has input. A client with more input goes back to the
                // head, so it keeps being served until drained and its bytes stay in order.
                final SemihostingClient client = inputQueue.take();
                final InputResult result = client.handleInput();
                if (result.hasMore()) {
                    synchronized (inputQueue) {
                        inputQueue.remove(client);
                        inputQueue.offerFirst(client);
                    }
                }
                
                // check if we got 'end of stream'.  If so, just try the next client.  The inputStream
                // may have been closed and written to caused by shutdown of debug
                if(result.wasEOF()){
                	// End of stream from one client is not passed on; the read moves to the next
                	// ready client and blocks again if none is ready.
                	return read();
                }
                
                return result.data();
            } catch (InterruptedException exc) {
                throw new IOException(exc);
            }
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {

            // Bounds are checked before blocking on the queue, so bad arguments fail at once.
            if ((off < 0) || (len < 0) || (len > b.length - off)) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }

            try {
                // Get the next client ready to run
                final SemihostingClient client = inputQueue.take();
                // Ask it to read the data
                final InputResult result = client.handleInput(b, off, len);
                // If it has more, then put it back at the head of the queue to be picked up again
                if (result.hasMore()) {
                    synchronized (inputQueue) {
                        inputQueue.remove(client);
                        inputQueue.offerFirst(client);
                    }
                }
                
                // check if we got 'end of stream'.  If so, just try the next client.  The inputStream
                // may have been closed and written to caused by shutdown of debug
                if(result.wasEOF()){
                	return read(b, off, len);
                }
                
                // Number of bytes the client copied into b, starting at off.
                return result.data();
            } catch (InterruptedException exc) {
                throw new IOException(exc);
            }
        }

        /**
         * Get the available bytes to read from the next input.
         */
        @Override
        public int available() throws IOException {
            // Reports only the client at the head of the queue, and 0 when no client has input
            // ready.
            if (inputQueue.isEmpty()) {
                return 0;
            }

            return inputQueue.peek().availableInput();
        }
    }

    /**
     * Output stream which handles output requests from the ARM debug engine
     */
    private class MultiplexedOutputStream extends OutputStream {

        private final boolean error;

        public MultiplexedOutputStream(final boolean error) {
            super();
            this.error = error;
        }

        @Override
        public void write(final int b) throws IOException {
            // Single bytes go through the array write, so every client sees the same path.
            write(new byte[]{(byte)b}, 0, 1);
        }


        /**
         * Write data to the output, which is what semihosting has decided to send.
         * @throws IOException Something went wrong when sending data to the client.
         */
        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // Every registered client receives every write; each client's own flags decide whether
            // it keeps the data.
            for (SemihostingClient client : clients) {
                if (error) {
                    client.handleError(b, off, len);
                } else {
                    client.handleOutput(b, off, len);
                }
            }
        }
    }

    /**
     * Configure the streams to use for stdin/stdout & stderr
     * @param con - the current connection - used to store the STDIN pipe in the connection properties
     */
    public void configureIO(IConnection con)
    {
        InputStream  inputStream;
        OutputStream outputStream;
        OutputStream errorStream;

        try {
            inputStream  = getSetting(con, SemihostingStdInSetting.KEY).getValue();
            outputStream = getSetting(con, SemihostingStdOutSetting.KEY).getValue();
            errorStream  = getSetting(con, SemihostingStdErrSetting.KEY).getValue();
        } catch (SettingsException exc) {
            // A missing stdin, stdout or stderr setting is treated as a setup error, not as an
            // absent stream.
            throw new IllegalStateException("Semihosting settings should have been registered", exc);
        }

        if (inputStream instanceof FileInputStream) {
            // File input gets the faked console client and no stdin pipe is created for it.
            add(new SemihostingFakedConsoleInputClient((FileInputStream)inputStream, SemihostingClientType.FILE));
        } else {

            if(inputStream != null) {
                //Must send in a regular streaming client - otherwise stdin from a pipe will cause a test not to complete
                add(new SemihostingInputStreamClient(inputStream, SemihostingClientType.OTHER));
            }

            //we don't create a custom pipe for file input streams so
            //the connection wont have one in its properties,
            //but we do for regular stdin input streams, unless the connection already has one.
            try {

                // A pipe is created only when the connection has properties and none already holds
                // STDIN_PIPE; its write end is stored there and its read end becomes another input
                // client.
                if (con.getProperties() == null) {
                    log.warn(Messages.NO_CONN_PROPS_NO_STD_IN_PIPE);
                } else if(!con.getProperties().contains(ARMConnectionProperties.STDIN_PIPE)) {
                    PipedOutputStream out = new PipedOutputStream();
                    final InputStream steamInJxa = new PipedInputStream(out);
                    con.getProperties().setProperty(ARMConnectionProperties.STDIN_PIPE, out);
                    add(new SemihostingInputStreamClient(steamInJxa, SemihostingClientType.OTHER));
                }
            } catch (PropertyException ex) {
                log.warn(Messages.NO_STDIN_PROPERTY);
            } catch (Exception ex) {
                // Any other failure is only logged; stdout and stderr are still configured below.
                log.error(new DebugException(Messages.ERROR_CREATING_STD_IN_PIPE));
            } 
        }

        // Parameters for some clients need to be different if they are connected to files
        if (outputStream instanceof FileOutputStream) {
        	// File and non-file targets differ only in client type. The stdout client takes output
        	// only and the stderr client takes error only.
        	SemihostingOutputStreamClient outClient = new SemihostingOutputStreamClient(outputStream, SemihostingClientType.FILE, true, false);
        	add(outClient);
        }
        else {
        	SemihostingOutputStreamClient outClient = new SemihostingOutputStreamClient(outputStream, SemihostingClientType.OTHER, true, false);
        	add(outClient);
        }
        if (errorStream instanceof FileOutputStream) {
        	SemihostingOutputStreamClient errClient = new SemihostingOutputStreamClient(errorStream, SemihostingClientType.FILE, false, true);
        	add(errClient);
        }
        else {
        	SemihostingOutputStreamClient errClient = new SemihostingOutputStreamClient(errorStream, SemihostingClientType.OTHER, false, true);
        	add(errClient);
        }        
    }

    /**
     * Retrieves a SemihostingStdSetting such as STDIN, STDOUT or STDERR from the connection
     * @param <T>
     *            Type of the <tt>ISetting</tt> object being retrieved.
     * @param key
     *            The key which can be used to retrieve the desired setting.
     * @return The <tt>ISetting</tt> object as specified by the key.
     * @throws SettingsException
     *             Could not successfully retrieve the setting.
     */
    public <T extends ISetting> T getSetting(IConnection con, SettingKey<T> key) throws SettingsException
    {
        return con.getSettingsRegistry().findSetting(key);
    }
}
