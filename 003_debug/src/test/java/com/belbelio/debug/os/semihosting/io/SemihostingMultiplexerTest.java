/*
 * Exercises SemihostingMultiplexer, which gathers input clients into one input stream for the
 * target and passes the target's output and error streams to output clients. Clients are added
 * before or after initialise(), data is read through getInputStream() and written through
 * getOutputStream() and getErrorStream(), and shutdown() ends the session. The third test reaches
 * the multiplexer from a socket connected to SemihostingServerSocket on the loopback address.
 */
package com.belbelio.debug.os.semihosting.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belbelio.debug.core.interfaces.semihosting.SemihostingClientType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The target's console: semihosting input from the host and output and errors to the host.
 */
public class SemihostingMultiplexerTest {

    /**
     * The timeout makes a read that never returns fail the test instead of hanging the run.
     */
    @Test(timeout = 10000)
    public void consoleInputAndOutputReachTheirClients() throws Exception {
        SemihostingMultiplexer multiplexer = new SemihostingMultiplexer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        multiplexer.add(new SemihostingInputStreamClient(new ByteArrayInputStream("hi\n".getBytes(StandardCharsets.US_ASCII)),
                SemihostingClientType.OTHER));
        // The two booleans choose which target stream each client takes: this client gets output
        // only and the next one errors only, as the assertions below confirm.
        multiplexer.add(new SemihostingOutputStreamClient(out, SemihostingClientType.OTHER, true, false));
        multiplexer.add(new SemihostingOutputStreamClient(err, SemihostingClientType.OTHER, false, true));
        multiplexer.initialise();

        InputStream in = multiplexer.getInputStream();
        byte[] line = new byte[3];
        int read = 0;
        // A read may return fewer bytes than asked, so the loop keeps reading until all three
        // bytes are in.
        while (read < line.length) {
            read += in.read(line, read, line.length - read);
        }
        assertEquals("hi\n", new String(line, StandardCharsets.US_ASCII));

        multiplexer.getOutputStream().print("out");
        multiplexer.getErrorStream().print("err");
        // Flushing pushes the printed text through to the clients before the byte arrays are
        // checked.
        multiplexer.getOutputStream().flush();
        multiplexer.getErrorStream().flush();
        assertEquals("out", out.toString("US-ASCII"));
        assertEquals("err", err.toString("US-ASCII"));
        multiplexer.shutdown();
    }

    @Test(timeout = 10000)
    public void consoleInputPassesByte255AndIsReleasedWhenFull() throws Exception {
        SemihostingMultiplexer multiplexer = new SemihostingMultiplexer();
        SemihostingInputStreamClient stream = new SemihostingInputStreamClient(
                new ByteArrayInputStream(new byte[] { 'a', (byte) 0xFF, 'b' }), SemihostingClientType.OTHER);
        multiplexer.add(stream);
        multiplexer.initialise();
        // Waits for the client to hold the three bytes before reading, so the reads below find
        // them ready.
        stream.waitForBuffer(3);

        InputStream in = multiplexer.getInputStream();
        byte[] one = new byte[1];
        // A zero-length read returns 0 at once rather than blocking or reporting end of stream.
        assertEquals(0, in.read(one, 0, 0));
        // A one-byte read leaves the client ready while more bytes are buffered.
        assertEquals(1, in.read(one, 0, 1));
        assertEquals('a', one[0]);
        // read() returns a byte as 0 to 255, so the data byte 0xFF arrives as 255 and is not taken
        // for the end-of-stream value -1.
        assertEquals(0xFF, in.read());
        assertEquals('b', in.read());

        // A file given as semihosting input (--semihosting-input) is read a line at a time.
        Path file = Files.createTempFile("stdin", ".bin");
        Files.write(file, new byte[] { 'x', (byte) 0xFF, 'y', '\n' });
        // A client added after initialise() is still read through the same input stream.
        multiplexer.add(new SemihostingFakedConsoleInputClient(new FileInputStream(file.toFile()), SemihostingClientType.FILE));
        byte[] line = new byte[4];
        int read = 0;
        while (read < line.length) {
            read += in.read(line, read, line.length - read);
        }
        assertArrayEquals(new byte[] { 'x', (byte) 0xFF, 'y', '\n' }, line);
        Files.delete(file);

        // Shutdown ends a client whose buffer is full while its stream has more.
        SemihostingInputStreamClient full = new SemihostingInputStreamClient(new ByteArrayInputStream(new byte[1000]),
                SemihostingClientType.OTHER);
        multiplexer.add(full);
        // The stream holds 1000 bytes, so with 256 of them buffered the rest are still waiting
        // when shutdown is called.
        full.waitForBuffer(256);
        multiplexer.shutdown();
    }

    @Test(timeout = 10000)
    public void telnetConsolePassesByte255AndLineEndsAndClosesAtShutdown() throws Exception {
        SemihostingMultiplexer multiplexer = new SemihostingMultiplexer();
        // Here initialise() runs before the server is made, and the server is given the
        // multiplexer to pass its socket's bytes in and out.
        multiplexer.initialise();
        SemihostingServerSocket server = new SemihostingServerSocket(multiplexer);
        server.start();
        // The socket connects to the server on the loopback address at the port the server
        // reports.
        try (Socket telnet = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            // 255 255 is the telnet escape of a data byte 255.
            telnet.getOutputStream().write(new byte[] { 'a', (byte) 255, (byte) 255, 'b' });
            InputStream in = multiplexer.getInputStream();
            assertEquals('a', in.read());
            assertEquals(255, in.read());
            assertEquals('b', in.read());

            multiplexer.getOutputStream().print("x");
            multiplexer.getOutputStream().print("\n");
            // The newline printed reaches the socket as a carriage return and line feed, so three
            // bytes are read for "x" and its line end.
            byte[] output = new byte[3];
            new DataInputStream(telnet.getInputStream()).readFully(output);
            assertEquals("x\r\n", new String(output, StandardCharsets.US_ASCII));

            server.shutdown();
            // After server.shutdown() the socket reads end of stream, -1, so the server closed the
            // connection.
            assertEquals(-1, telnet.getInputStream().read());
        }
    }
}
