package com.belbelio.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * An input stream whose reads wait for data without blocking in the underlying stream, so that
 * they end, as at the end of the stream, once the listener says that no more input is wanted, and
 * end with an {@link InterruptedIOException} when the thread is interrupted.
 */
public class InterruptibleInputStream extends FilterInputStream
{
    private static final long POLL_MILLIS = 20;

    private final EndOfStreamListener listener;

    public InterruptibleInputStream(InputStream in, EndOfStreamListener listener)
    {
        super(in);
        this.listener = listener;
    }

    /**
     * @return whether data is there to read; false once no more input is wanted
     */
    private boolean await() throws IOException
    {
        while (in.available() <= 0)
        {
            if (listener.isDepleted())
            {
                return false;
            }
            try
            {
                Thread.sleep(POLL_MILLIS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        return true;
    }

    @Override
    public int read() throws IOException
    {
        return await() ? in.read() : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        return await() ? in.read(b, off, Math.min(len, in.available())) : -1;
    }
}
