package com.belbelio.debug.core.engine.connection;

import java.util.Timer;

/**
 * Timer for background engine tasks.
 * <p>
 * A singleton that executes scheduled TimerTasks
 */
public class ConnectionTimer extends Timer
{
    /**
     * The instance is created lazily. close() clears it so that the next getTimer() starts a new
     * timer thread.
     */
    private static ConnectionTimer instance = null;

    protected ConnectionTimer()
    {
        super("Debug Engine - Timer Thread");
    }

    public static ConnectionTimer getTimer()
    {
        if (instance == null)
        {
            instance = new ConnectionTimer();
        }

        return instance;
    }

    /**
     * Cancel any pending and/or running timer tasks
     * and terminate this timer thread.
     */
    public static void close()
    {
        if (instance != null)
        {
            // A cancelled Timer cannot schedule tasks again, which is why the instance is dropped.
            instance.cancel();
            instance = null;
        }
    }
}
