package com.belbelio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ExternalExecutableTest
{
    private static StreamReaderThread collector(final List<String> lines)
    {
        return new StreamReaderThread("test")
        {
            @Override
            public synchronized void processLine(String line)
            {
                lines.add(line);
            }
        };
    }

    @Test
    public void runsAProgramAndReadsItsOutput() throws Exception
    {
        final List<String> out = new ArrayList<String>();
        final List<String> err = new ArrayList<String>();
        final long exitCode = ExternalExecutable.run(new String[] { "sh", "-c", "echo one; echo two; echo oops >&2; exit 3" }, collector(out), collector(err));
        assertEquals(3, exitCode);
        assertEquals(List.of("one", "two"), out);
        assertEquals(List.of("oops"), err);
        try
        {
            ExternalExecutable.run(new String[] { "no-such-program-here" }, collector(out), collector(err));
            fail("ran a missing program");
        }
        catch (IOException expected)
        {
        }
    }

    @Test(timeout = 10000)
    public void waitingReadEndsWhenNoMoreInputIsWanted() throws Exception
    {
        final PipedOutputStream console = new PipedOutputStream();
        final AtomicBoolean finished = new AtomicBoolean();
        final InterruptibleInputStream input = new InterruptibleInputStream(new PipedInputStream(console), finished::get);
        console.write('a');
        assertEquals('a', input.read());

        new Thread(() -> {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                // set the flag anyway
            }
            finished.set(true);
        }).start();
        assertEquals(-1, input.read());
    }
}
