package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerSocket;
import com.belbelio.debug.core.interfaces.semihosting.SemihostingClientType;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.SemihostingClientInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Socket server that listens for connections on a TCP port taken from a fixed
 * range. When the socket accepts a connection, a
 * {@link SemihostingClient} is added to the
 * {@link SemihostingMultiplexer}.
 *
 */
public class SemihostingServerSocket implements ISemihostingServerSocket {

    /** Atomic number that provides thread identification numbers. */
    private static final AtomicInteger threadId = new AtomicInteger(1);

    /** Log. */
    private static final Log log = LogFactory
            .getLog(SemihostingServerSocket.class);

    /** Minimum range of semihosting TCP ports. */
    private static final int MIN_PORT = 8000;

    /** Maximum range of semihosting TCP ports. */
    private static final int MAX_PORT = 8999;

    /** Buffer to read data from socket. */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(8192);

    /** Accumulator of keys that have ops updates. */
    private final Queue<SelectionKey> interestedWriters = new LinkedList<SelectionKey>();

    /** {@link Selector} for monitoring keys. */
    private Selector selector;

    /** Socket where server accepts connections. */
    private ServerSocketChannel serverSocketChannel;

    /** Thread that accepts and manages socket connections. */
    private Thread serverThread;

    /** Semihosting multiplexer. */
    private final SemihostingMultiplexer multiplexer;

    /** Whether the server has been asked to stop. */
    private volatile boolean killed;

    /**
     * Constructor that sets the semihosting multiplexer.
     *
     * @param multiplexer
     *            semihosting multiplexer
     */
    public SemihostingServerSocket(SemihostingMultiplexer multiplexer) {
        this.multiplexer = multiplexer;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerSocket#start()
     */
    @Override
    public void start() {
        killed = false;
        openServerSocket();
        startServerThread();
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerSocket#shutdown()
     */
    @Override
    public void shutdown() {
        killed = true;
        // Unblock selector and wait for server thread to terminate.
        selector.wakeup();
        try {
            serverThread.join();
            while (serverThread.getState() != Thread.State.TERMINATED) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        closeClients();
        closeSelector();
        closeServerSocket();
    }

    /**
     * Closes all accepted client connections and removes their clients.
     */
    private void closeClients() {
        if (!selector.isOpen()) {
            return;
        }
        for (SelectionKey key : selector.keys()) {
            if (key.attachment() != null) {
                try {
                    cancelAndClose(key);
                } catch (IOException exc) {
                    log.debug(Messages.COULD_NOT_CLOSE_SEMIHOSTING_SERVER_SOCKET, exc);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerSocket#isRunning()
     */
    @Override
    public boolean isRunning() {
        return serverThread.isAlive();
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerSocket#getHost()
     */
    @Override
    public String getHost() {
        return isRunning() ? serverSocketChannel.socket().getInetAddress()
                .getHostName() : null;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerSocket#getPort()
     */
    @Override
    public int getPort() {
        return isRunning() ? serverSocketChannel.socket().getLocalPort() : -1;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerSocket#
     * getSemihostingServerInfo()
     */
    @Override
    public ISemihostingServerInfo getSemihostingServerInfo() {
        return isRunning() ? new SemihostingServerInfo(getHost(), getPort())
                : null;
    }

    // -------- Private Methods -------- //

    /**
     * Opens a server socket.
     */
    private void openServerSocket() {
        try {
            InetSocketAddress address = new InetSocketAddress(
                    (InetAddress) null, findFreeServerPort());
            selector = Selector.open();
            serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.configureBlocking(false);
            ServerSocket socket = serverSocketChannel.socket();
            socket.bind(address);
            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
            log.info(
                    Messages.SEMIHOSTING_SERVER_SOCKET_CREATED,
                    new Object[] { String.valueOf(serverSocketChannel.socket()
                            .getLocalPort()) });
        } catch (IOException exc) {
            log.debug(Messages.COULD_NOT_CREATE_SEMIHOSTING_SERVER_SOCKET, exc);
        }
    }

    /**
     * Closes a server socket selector.
     */
    private void closeSelector() {
        try {
            selector.close();
        } catch (IOException exc) {
            log.debug(Messages.COULD_NOT_CLOSE_SEMIHOSTING_SERVER_SOCKET, exc);
        }
    }

    /**
     * Closes a server socket.
     */
    private void closeServerSocket() {
        try {
            serverSocketChannel.close();
        } catch (IOException exc) {
            log.debug(Messages.COULD_NOT_CLOSE_SEMIHOSTING_SERVER_SOCKET, exc);
        }
    }

    /**
     * Finds a free semihosting TCP port from the range set with
     * {@link #MIN_PORT} and {@link #MAX_PORT}. It attempts to create a server
     * socket at each port until one is free.
     *
     * @return free port number, or 0 if none is free
     */
    private int findFreeServerPort() {
        int serverSocketPort = MIN_PORT;
        while (serverSocketPort <= MAX_PORT) {
            try {
                ServerSocket socket = new ServerSocket(serverSocketPort);
                socket.close();
                return serverSocketPort;
            } catch (IOException e) {
                if (log.isDebugEnabled()) {
                    log.debug(
                            Messages.COULD_NOT_CREATE_SEMIHOSTING_SERVER_SOCKET,
                            new Object[] { String.valueOf(serverSocketPort) });
                }
            }

            serverSocketPort += 1;
        }

        return 0;
    }

    /**
     * Starts the semihosting server thread.
     */
    private void startServerThread() {
        serverThread = new Thread("Debug Engine - Semihosting Server Socket #"
                + threadId.getAndIncrement()) {
            @Override
            public void run() {
                while (!killed) {
                    try {
                        updateKeyOpsForInterestedWriters();
                        int noSelected = selector.select(1000);
                        if (noSelected == 0) {
                            continue;
                        }

                        // Iterate over keys that have changes.
                        Iterator<SelectionKey> selected = selector
                                .selectedKeys().iterator();
                        while (selected.hasNext()) {
                            SelectionKey key = selected.next();
                            selected.remove();
                            if (!key.isValid()) {
                                cancelAndClose(key);
                                continue;
                            }

                            if (key.isAcceptable()) {
                                // Accept the new connection.
                                accept(key);
                            } else if (key.isReadable()) {
                                // Read data on the input stream.
                                read(key);
                            } else if (key.isWritable()) {
                                // Write data to output stream.
                                write(key);
                            }
                        }

                        // Garbage collection of defunct, unused keys.
                        cleanSelectionKeySet();
                    } catch (IOException e) {
                        log.warn(
                                Messages.SEMIHOSTING_SERVER_SOCKET_CLOSED_UNEXPECTED,
                                new Object[] { e });
                        killed = true;
                    }
                }
            }
        };
        serverThread.setDaemon(true);
        serverThread.start();
    }

    /**
     * Accepts a new client connection.
     *
     * @param key
     *            {@link SelectionKey} for the new connection
     * @throws IOException
     *             if socket fails
     */
    private void accept(SelectionKey key) throws IOException {
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
                .channel();
        SocketChannel socketChannel = serverSocketChannel.accept();
        socketChannel.configureBlocking(false);
        SelectionKey socketKey = socketChannel.register(selector,
                SelectionKey.OP_READ);
        SemihostingClient client = new SocketSemihostingClient(socketKey);
        multiplexer.add(client);

        // Associate the client with the key that manages its I/O channel.
        socketKey.attach(client);
    }

    /**
     * Reads available data in a socket.
     *
     * @param key
     *            {@link SelectionKey} for channel to read
     * @throws IOException
     *             if socket fails
     */
    private void read(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        SocketSemihostingClient client = (SocketSemihostingClient) key
                .attachment();

        // Fill buffer with data from socket.
        readBuffer.clear();
        int noBytesRead = 0;
        try {
            noBytesRead = socketChannel.read(readBuffer);
        } catch (IOException e) {
            // Must close socket as it is unlikely to recover.
            cancelAndClose(key);
            return;
        }

        // Closed connection? Remove it.
        if (noBytesRead == -1) {
            cancelAndClose(key);
            return;
        }

        // Process incoming request.
        readBuffer.flip();
        client.processInput(readBuffer);
    }

    /**
     * Writes data from the writer queue to the client socket.
     *
     * @param key
     *            {@link SelectionKey} for channel to write
     * @throws IOException
     *             if socket fails
     */
    private void write(SelectionKey key) throws IOException {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        SocketSemihostingClient client = (SocketSemihostingClient) key
                .attachment();

        Queue<ByteBuffer> writeQueue = client.getWriteQueue();
        ByteBuffer buffer = writeQueue.peek();
        // socket write() does not always transmit all buffer's bytes, so the
        // buffer is only dropped once it has been fully sent.
        if (buffer != null) {
            socketChannel.write(buffer);
            if (!buffer.hasRemaining()) {
                writeQueue.poll();
            }
        }

        // All output has been transmitted, no further write interest.
        if (writeQueue.isEmpty()) {
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    /**
     * Cleans key set associated with selector. Some keys may not be removed
     * automatically when exceptions occur. Iterates and cancels all invalid
     * keys.
     *
     * @throws IOException
     *             if socket fails
     */
    private void cleanSelectionKeySet() throws IOException {
        Iterator<SelectionKey> keys = selector.keys().iterator();
        while (keys.hasNext()) {
            SelectionKey key = keys.next();
            if (!key.isValid()) {
                cancelAndClose(key);
            }
        }
    }

    /**
     * Cancels the given key and closes its channel.
     *
     * @param key
     *            key to cancel and close
     * @throws IOException
     *             if channel cannot be closed
     */
    private void cancelAndClose(SelectionKey key) throws IOException {
        // Remove client
        SemihostingClient client = (SemihostingClient) key.attachment();
        if (client != null) {
            multiplexer.remove(client);
        }
        key.cancel();
        key.channel().close();
        key.attach(null);
    }

    /**
     * Modifies key interest ops in order to update remote clients. The console
     * writer only adds data to the write queue and relies on the server socket
     * thread to transmit the data via OP_WRITE changes. So this method iterates
     * over the keys that have been marked as interested writers and sets key
     * interestOps to OP_WRITE before the next select() call.
     */
    private void updateKeyOpsForInterestedWriters() {
        // Since writing thread can mark keys as interested writers while the
        // listening thread is still trying to update them, accesses to the
        // queue must be synchronized.
        synchronized (interestedWriters) {
            for (SelectionKey key : interestedWriters) {
                if (key.isValid()) {
                    key.interestOps(SelectionKey.OP_WRITE);
                }
            }
            interestedWriters.clear();
        }
    }

    /**
     * Synchronized way to add selection key to interested writers queue.
     *
     * @param key
     *            selection key to mark as an interested writer
     */
    private void markAsInterestedWriter(SelectionKey key) {
        synchronized (interestedWriters) {
            interestedWriters.add(key);
        }
    }

    // -------- Socket Semihosting Client -------- //

    /**
     * Extension of {@link SemihostingClient} for connections coming over TCP
     * sockets.
     *
     */
    private class SocketSemihostingClient extends SemihostingClient {

        /** Queue of data to send to the client. */
        private final Queue<ByteBuffer> writeQueue = new ConcurrentLinkedQueue<ByteBuffer>();

        /** Queue of incoming bytes to be read. */
        private final BlockingQueue<Byte> readQueue = new LinkedBlockingQueue<Byte>();

        /** Selection key that manages this client. */
        private final SelectionKey key;

        /**
         * Constructor that sets the key that manages this connection.
         *
         * @param key
         *            selection key for client connection
         */
        public SocketSemihostingClient(SelectionKey key) {
            this.key = key;
        }

        /*
         * (non-Javadoc)
         * @see com.belbelio.debug.os.semihosting.io.SemihostingClient#getClientInfo()
         */
        @Override
        public ISemihostingClientInfo getClientInfo() {
            return new SemihostingClientInfo(getPort(),
                    SemihostingClientType.SOCKET, true, true, true);
        }

        /**
         * Returns the queue that has write data.
         *
         * @return queue of write data
         */
        public Queue<ByteBuffer> getWriteQueue() {
            return writeQueue;
        }

        /**
         * Process input from a user connection.
         *
         * @param buffer
         *            buffer with new user request
         * @throws IOException
         *             if a problem occurs
         */
        public void processInput(ByteBuffer buffer) throws IOException {
            // Telnet request may be cumulative. Parse request and handle
            // accordingly.
            TelnetRequest request = new TelnetRequest(buffer);
            if (request.hasInput()) {
                ByteBuffer input = request.input();
                int noBytes = input.position();
                // User input comes in through a buffer. Read each byte and
                // add to read queue so that calls to handleInput() can read
                // it.
                try {
                    for (int i = 0; i < noBytes; i++) {
                        readQueue.put(input.get(i));
                    }
                } catch (InterruptedException exc) {
                    throw new IOException(exc);
                }
                inputReady();
            }

            // Some option negotiation might be required, reply as needed.
            if (request.requiresResponse()) {
                byte[] response = request.response().array();
                handleOutput(response, 0, response.length);
            }
        }

        /*
         * (non-Javadoc)
         * @see com.belbelio.debug.os.semihosting.io.SemihostingClient#availableInput()
         */
        @Override
        public int availableInput() throws IOException {
            return readQueue.size();
        }

        /*
         * (non-Javadoc)
         * @see
         * com.belbelio.debug.os.semihosting.io.SemihostingClient#handleInput()
         */
        @Override
        protected InputResult handleInput() throws IOException {
            int result = readFromQueue();
            boolean haveMore = result != -1 && !readQueue.isEmpty();
            return new InputResult(result, haveMore);
        }

        /*
         * (non-Javadoc)
         * @see
         * com.belbelio.debug.os.semihosting.io.SemihostingClient#handleInput(byte[],
         * int, int)
         */
        @Override
        protected InputResult handleInput(byte[] data, int offset, int length)
                throws IOException {
            int count = 0;
            int current = readFromQueue();
            if (current == -1) {
                return new InputResult(current, !readQueue.isEmpty());
            }
            data[offset] = (byte) current;
            count += 1;

            int noAvailable = readQueue.size();
            int noToRead = Math.min(noAvailable, length - 1);
            while (count <= noToRead) {
                current = readFromQueue();
                if (current == -1) {
                    break;
                }
                data[offset + count] = (byte) current;
                count += 1;
            }

            return new InputResult(count, !readQueue.isEmpty());
        }

        /*
         * (non-Javadoc)
         * @see com.belbelio.debug.os.semihosting.io.SemihostingClient#handleError(byte[],
         * int, int)
         */
        @Override
        protected void handleError(byte[] data, int offset, int length) {
            handleOutput(data, offset, length);
        }

        /*
         * (non-Javadoc)
         * @see com.belbelio.debug.os.semihosting.io.SemihostingClient#handleOutput(byte[],
         * int, int)
         */
        @Override
        protected void handleOutput(byte[] data, int offset, int length) {
            // Byte values of new line characters might be different on
            // different platforms, so convert all new lines to the same
            // combination of carriage return and new line characters before
            // sending it out.
            TelnetResponse response = new TelnetResponse(data, offset, length);
            writeQueue.offer(response.output());
            markAsInterestedWriter(key);
        }

        /**
         * Read first byte from input queue, blocking until one is available.
         *
         * @return first available input byte
         * @throws IOException
         *             if reading from queue is interrupted
         */
        private int readFromQueue() throws IOException {
            try {
                return readQueue.take() & 0xFF;
            } catch (InterruptedException exc) {
                throw new IOException(exc);
            }
        }

        /**
         * Returns the port of this client socket connection.
         *
         * @return port number
         */
        private int getPort() {
            return ((SocketChannel) key.channel()).socket().getPort();
        }
    }
}
