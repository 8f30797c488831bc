package com.belbelio.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A thread that reads a stream (a process's output, for example) line by line and hands each line
 * to {@link #processLine(String)}, until the stream ends.
 */
public abstract class StreamReaderThread extends Thread
{
    private InputStream stream;

    public StreamReaderThread(String name)
    {
        super(name);
        setDaemon(true);
    }

    /**
     * @param stream the stream to read once the thread starts
     */
    void setStream(InputStream stream)
    {
        this.stream = stream;
    }

    /**
     * Called with each line read, without its line terminator.
     */
    public abstract void processLine(String line);

    @Override
    public void run()
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                processLine(line);
            }
        }
        catch (IOException e)
        {
            // the stream has gone: nothing more to read
        }
    }
}
