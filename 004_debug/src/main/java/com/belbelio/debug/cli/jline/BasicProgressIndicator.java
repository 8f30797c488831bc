/*
 * Prints plain-text progress lines to a PrintStream. start gives each task an id and prints either
 * a started marker or 0%. update prints only when the value reaches a new multiple of ten. finish
 * prints a finished marker, or 100% if update never showed it. Every print goes through output
 * under the lock passed in, so whole lines do not interleave with other writers holding that same
 * lock.
 */
package com.belbelio.debug.cli.jline;

import com.belbelio.debug.cli.Messages;
import com.belbelio.debug.cli.ProgressObserver;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain-text implementation of {@link ProgressObserver.IProgressIndicator}.
 *
 */
public class BasicProgressIndicator implements ProgressObserver.IProgressIndicator
{
    private static final String PERCENTAGE_FORMAT = "%s [%d%%]%n"; //$NON-NLS-1$

    private static final String INDETERMINATE_FORMAT = "%s ... %s%n"; //$NON-NLS-1$

    private final PrintStream out;

    private final Object lock;

    /**
     * Active tasks keyed by the id handed out by start; finish removes the entry.
     */
    private final Map<Integer, Task> tasks = new HashMap<Integer, Task>();

    private int nextId = 0;

    public BasicProgressIndicator(PrintStream out, Object lock)
    {
        this.out = out;
        this.lock = lock;
    }

    @Override
    public int start(String title, boolean indeterminate)
    {
        int id = nextId++;
        tasks.put(id, new Task(title, indeterminate));

        // An indeterminate task has no percentage, so it gets a textual started marker instead of
        // 0%.
        if (indeterminate)
        {
            output(INDETERMINATE_FORMAT, title, Messages.PROGRESS_STARTED.getLocalisedValue());
        }
        else
        {
            output(PERCENTAGE_FORMAT, title, 0);
        }

        return id;
    }

    @Override
    public void update(int id, int percentage, String message)
    {
        Task progress = tasks.get(id);
        // Indeterminate tasks print nothing between start and finish.
        if (progress.indeterminate)
        {
            // ignore.
            return;
        }
        else
        {
            // Percentages are bucketed by tens, e.g. 37 gives 3; with previous at 2 this prints
            // "title [30%]" and stores 3, and a later 39 prints nothing.
            int rounded = percentage / 10;
            if (rounded > progress.previous)
            {
                output(PERCENTAGE_FORMAT, progress.title, rounded * 10);
                progress.previous = rounded;
            }
        }
    }

    @Override
    public void finish(int id)
    {
        Task progress = tasks.remove(id);
        if (progress.indeterminate)
        {
            output(INDETERMINATE_FORMAT, progress.title, Messages.PROGRESS_FINISHED.getLocalisedValue());
        }
        else if (progress.previous < 10) // output the last percentage if needed
        {
            // Reached only when previous is below 10, i.e. update never printed 100%, so the
            // completion line is written once.
            output(PERCENTAGE_FORMAT, progress.title, 100);
        }
    }

    private void output(String format, Object... params)
    {
        synchronized (lock)
        {
            out.printf(format, params);
        }
    }

    /**
     * To keep track of progress.
     */
    private static class Task
    {
        String title;
        boolean indeterminate;
        /**
         * Last printed tens bucket, 0 to 10; it starts at 0 to match the 0% printed by start.
         */
        int previous;

        public Task(String title, boolean indeterminate)
        {
            this.title = title;
            this.indeterminate = indeterminate;
        }
    };
}
