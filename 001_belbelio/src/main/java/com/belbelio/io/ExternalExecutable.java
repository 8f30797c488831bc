package com.belbelio.io;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Runs a program on the host.
 */
public final class ExternalExecutable
{
    private ExternalExecutable()
    {
    }

    /**
     * Runs the program and waits for it to end, while the two threads read its output and its
     * error output.
     *
     * @param args the program and its arguments
     * @return the program's exit code
     * @throws IOException if it can't be started, or the wait is interrupted
     */
    public static long run(String[] args, StreamReaderThread stdout, StreamReaderThread stderr) throws IOException
    {
        final Process process = new ProcessBuilder(args).start();
        process.getOutputStream().close();
        stdout.setStream(process.getInputStream());
        stderr.setStream(process.getErrorStream());
        stdout.start();
        stderr.start();
        try
        {
            final int exitCode = process.waitFor();
            stdout.join();
            stderr.join();
            return exitCode;
        }
        catch (InterruptedException e)
        {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while running " + args[0]);
        }
    }
}
