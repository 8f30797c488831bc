package com.belbelio.debug.logging;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This class implements IConsole and prints messages of category OUTPUT_WARNING and OUTPUT_ERROR to an error console
 * stream and all other messages to a standard console stream
 */
public class DualStreamConsole implements IConsole
{
    private final OutputStream stdout;
    private final OutputStream stderr;
    private final PrintWriter outWriter;
    private final PrintWriter errWriter;

    /**
     * Creates an instance of DualStreamConsole writing to the given streams.
     * 
     * @param stdout
     *            the console stream
     * @param stderr
     *            the error console stream
     */
    public DualStreamConsole(OutputStream stdout, OutputStream stderr)
    {
        if (stdout == null)
        {
            throw new NullPointerException("stdout can't be null");
        }

        if (stderr == null)
        {
            throw new NullPointerException("stderr can't be null");
        }

        this.stdout = stdout;
        this.stderr = stderr;

        // These writers do not autoflush. write() flushes after every message instead.
        outWriter = new PrintWriter(stdout);
        errWriter = new PrintWriter(stderr);
    }

    @Override
    public void print(IConsoleMessage message)
    {
        IConsoleMessage.Category category = message.getCategory();
        // Warnings and errors go to stderr. INPUT, debug and info go to stdout.
        if (category == IConsoleMessage.Category.OUTPUT_WARNING || category == IConsoleMessage.Category.OUTPUT_ERROR)
        {
            write(message, errWriter);
        }
        else
        {
            write(message, outWriter);
        }
    }
    
    private void write(IConsoleMessage msg, PrintWriter writer)
    {
        // No newline is added here, so the text must carry its own line separator.
        writer.print(msg.getText());
        // ensure that the message gets written immediately
        writer.flush();
    }

    public void close()
    {
        // The streams are compared by identity. System.out and System.err stay open. Any other
        // stream is closed through its writer.
        if (stdout != System.out)
        {
            outWriter.close();
        }
        if (stderr != System.err)
        {
            errWriter.close();
        }
    }
}
