package com.belbelio.debug.os.semihosting.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Simple common Read and Write interface to abstract away
 * difference between a socket and console.
 * 
 * This client makes use of a TCP/IP socket connection to allow input and output 
 * streams for semihosting.
 *
 */
public class SemihostingDummyClient {

    Socket clientSocket;

    BufferedInputStream inputStream;

    PrintStream outputStream;

    PrintStream errorStream;

    /**
     * Creates a new {@link SemihostingDummyClient} instance
     * connected to the local host name.
     * The socket streams are set up by {@link #initSocketStreams()}.
     * @param firstSocket The server port to connect to.
     * @throws UnknownHostException If an unknown host was specified.
     * @throws IOException If an I/O error occurs during setup.
     */
    public SemihostingDummyClient(int firstSocket) throws UnknownHostException, IOException {
        this.clientSocket = new Socket(InetAddress.getLocalHost().getHostName(), firstSocket);
        this.inputStream = null;
        this.outputStream = null;
        this.errorStream = null;
    }

    /**
     * Creates a new {@link SemihostingDummyClient} instance
     * connected to the given host name.
     * The socket streams are set up by {@link #initSocketStreams()}.
     * @param hostName The host name of the server connected to.
     * @param firstSocket The server port to connect to.
     * @throws UnknownHostException If an unknown host was specified.
     * @throws IOException If an I/O error occurs during setup.
     */
    public SemihostingDummyClient(String hostName, int firstSocket) throws UnknownHostException, IOException {
        this.clientSocket = new Socket(hostName, firstSocket);
        this.inputStream = null;
        this.outputStream = null;
        this.errorStream = null;
    }

    /**
     * Initialise all the streams.
     * @throws IOException
     */
    public void initSocketStreams() throws IOException {
        this.inputStream = new BufferedInputStream(clientSocket.getInputStream());
        this.outputStream = new PrintStream(clientSocket.getOutputStream(), true);
        this.errorStream = new PrintStream(clientSocket.getOutputStream(), true);
    }

    /**
     * Get the instance of the client socket.
     * @return client socket
     */
    public Socket getSocket() {
        return this.clientSocket;
    }

    /**
     * Close all streams and the client socket.
     * 
     * @throws IOException If we fail to close one of streams or socket.
     */
    public void close() throws IOException {

        if (inputStream != null) {
            inputStream.close();
        }

        if (outputStream != null) {
            outputStream.close();
        }

        if (errorStream != null) {
            errorStream.close();
        }
        if (!clientSocket.isClosed()) {
            clientSocket.close();
        }

    }

}
