package com.belbelio.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that can hold back what is written: after {@link #hold()} the text is kept until
 * {@link #commit()} passes it on or {@link #discard()} drops it. Text written while nothing is held
 * goes straight to the underlying writer.
 */
public class RewindableWriter extends Writer
{
    private final Writer out;

    private final StringBuilder held = new StringBuilder();

    private boolean holding = false;

    public RewindableWriter(Writer out)
    {
        this.out = out;
    }

    /**
     * Starts holding back text, if not already holding.
     */
    public void hold()
    {
        holding = true;
    }

    /**
     * Passes the held text on and stops holding.
     */
    public void commit() throws IOException
    {
        out.append(held);
        discard();
    }

    /**
     * Drops the held text and stops holding.
     */
    public void discard()
    {
        held.setLength(0);
        holding = false;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        if (holding)
        {
            held.append(cbuf, off, len);
        }
        else
        {
            out.write(cbuf, off, len);
        }
    }

    /**
     * Flushes the underlying writer; held text stays held.
     */
    @Override
    public void flush() throws IOException
    {
        out.flush();
    }

    /**
     * Passes any held text on and closes the underlying writer.
     */
    @Override
    public void close() throws IOException
    {
        commit();
        out.close();
    }
}
