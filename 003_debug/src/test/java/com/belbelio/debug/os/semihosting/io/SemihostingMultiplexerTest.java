package com.belbelio.debug.os.semihosting.io;

import static org.junit.Assert.assertEquals;

import com.belbelio.debug.core.interfaces.semihosting.SemihostingClientType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The target's console: semihosting input from the host and output and errors to the host.
 */
public class SemihostingMultiplexerTest {

    @Test(timeout = 10000)
    public void consoleInputAndOutputReachTheirClients() throws Exception {
        SemihostingMultiplexer multiplexer = new SemihostingMultiplexer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        multiplexer.add(new SemihostingInputStreamClient(new ByteArrayInputStream("hi\n".getBytes(StandardCharsets.US_ASCII)),
                SemihostingClientType.OTHER));
        multiplexer.add(new SemihostingOutputStreamClient(out, SemihostingClientType.OTHER, true, false));
        multiplexer.add(new SemihostingOutputStreamClient(err, SemihostingClientType.OTHER, false, true));
        multiplexer.initialise();

        InputStream in = multiplexer.getInputStream();
        byte[] line = new byte[3];
        int read = 0;
        while (read < line.length) {
            read += in.read(line, read, line.length - read);
        }
        assertEquals("hi\n", new String(line, StandardCharsets.US_ASCII));

        multiplexer.getOutputStream().print("out");
        multiplexer.getErrorStream().print("err");
        multiplexer.getOutputStream().flush();
        multiplexer.getErrorStream().flush();
        assertEquals("out", out.toString("US-ASCII"));
        assertEquals("err", err.toString("US-ASCII"));
        multiplexer.shutdown();
    }
}
