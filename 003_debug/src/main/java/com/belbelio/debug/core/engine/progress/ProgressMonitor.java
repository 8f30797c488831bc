package com.belbelio.debug.core.engine.progress;

import com.belbelio.debug.core.interfaces.progress.IProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A progress monitor. Completion percentages for nested monitors are automatically calculated based on parent progress.<br>
 * <br>
 * <b>Note:</b> The usage of this class requires the programmer to correctly terminate the monitor in a {@code finally}
 * block.<br>
 * See usage example below.
 *
 * @see ProgressJob#newSubMonitor(long)
 * @see ProgressJob#newSubMonitor(IFormattedMessage, long)
 * @see ProgressJob#done()
 *      <p>
 * @see IProgressMonitor
 *
 *      <pre>
 * <i>example usage:</i>
 *
 * monitor.start(99);
 * {
 *     IUpdatableProgressMonitor sub1 = monitor.newSubMonitor(7);
 *     {
 *         &#47;&#47; do some work...
 *         sub1.increment(1);
 *         &#47;&#47; do some more work...
 *         sub1.increment(1);
 *     }
 *     finally { sub1.done(); }
 *
 *     IUpdatableProgressMonitor sub2 = monitor.newSubMonitor(15);
 *     {
 *         &#47;&#47; do some work...
 *         sub2.increment(15);
 *     }
 *     finally { sub2.done(); }
 *
 *     IUpdatableProgressMonitor sub3 = monitor.newSubMonitor(77);
 *     {
 *         &#47;&#47; do some work...
 *         sub3.increment(17);
 *     }
 *     finally { sub3.done(); }
 * }
 * finally { monitor.done(); }
 * </pre>
 *
 */
public class ProgressMonitor implements IUpdatableProgressMonitor
{
    // monitor name
    private final String name;

    // monitor indeterminacy
    private boolean indeterminate;
    /**
     * Long.MAX_VALUE here marks indeterminate work; see start.
     */
    private long total;

    // monitor progress state
    private boolean started;
    private boolean finished, cancelled;
    private long completed;
    private String message = "";

    // progress monitor tree
    private ProgressMonitor subMonitor;

    /* Consumers of this monitor wish to be notified when completed so this is a list of listeners
     * that are notified when the monitor is done */
    private List<IProgressMonitor.ICompletionListener> listeners;

    /**
     * CTOR
     *
     * @param name the name (displayed to user)
     */
    public ProgressMonitor(IFormattedMessage name)
    {
        // Usually only one listener is registered, hence capacity 1.
        listeners = new ArrayList<>(1);

        // A null name becomes "", so getName never returns null.
        this.name = name == null ? "" : name.getLocalisedValue();
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#getName()
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#getPercentDone()
     */
    @Override
    public synchronized int getPercentDone()
    {
        /* if monitor had started and work is determinate, return percentage of work completed. Otherwise, return 0,
         * indicating no progress. */

        return hasStarted() && !indeterminate ? (int) Math.floor(completed / (double) total * 100.0) : 0;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#getMessage()
     */
    @Override
    public synchronized String getMessage()
    {
        /* a monitor can return its current message or delegate to a child monitor.
         *
         * we delegate if the monitor has a child and the child is currently processing. If the child is has not had
         * start() called then it is not really actively processing.
         *
         * a monitor only remembers its immediate child so we have no way of reaching below the current child. If a
         * grandchild is processing an active but unstarted child is set then all we can do is return the name of the
         * unstarted child. */

        String msg;
        if (subMonitorIsActive())
        {
            // a child monitor has been created and is currently processing work

            if (!subMonitor.getMessage().isEmpty())
            {
                // A child named "Load" with message "file 3" gives "Load: file 3".
                msg = String.format("%s: %s", subMonitor.getName(), subMonitor.getMessage());
            }
            else
            {
                // child has no custom message yet
                msg = subMonitor.getName();
            }
        }
        else
        {
            // this monitor has no active child
            msg = message;
        }

        return msg;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#isIndeterminate()
     */
    @Override
    public synchronized boolean isIndeterminate()
    {
        return indeterminate;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#isCancelled()
     */
    @Override
    public synchronized boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#cancel()
     */
    @Override
    public synchronized void cancel()
    {
        cancelled = true;

        // Only the current child is reachable; its own cancel passes the flag further down.
        if (subMonitor != null)
        {
            subMonitor.cancel();
        }
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#addCompletionListener(com.belbelio.debug.core.interfaces.progress.IProgressMonitor.ICompletionListener)
     */
    @Override
    public synchronized void addCompletionListener(IProgressMonitor.ICompletionListener listener)
    {
        // A listener added after done() runs at once, on the caller's thread and under this
        // monitor's lock. Otherwise it is queued and runs once, inside done().
        if (finished)
        {
            listener.monitorComplete();
        }
        else
        {
            listeners.add(listener);
        }
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#start(long)
     */
    @Override
    public synchronized void start(long totalUnits)
    {
        // A monitor can be started only once, and totalUnits must be at least 1.
        if (hasStarted())
        {
            throw new IllegalStateException("Progress monitor has already been started");
        }
        else if (totalUnits < 1)
        {
            throw new IllegalArgumentException("Total work units must be greater than zero");
        }

        started = true;
        total = totalUnits;

        // Indeterminate monitors report 0 percent until done() clears the flag.
        if (totalUnits == Long.MAX_VALUE)
        {
            indeterminate = true;
        }
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#increment(long)
     */
    @Override
    public synchronized void increment(long units)
    {
        // Requires started, not finished and no started child. An unstarted child is first
        // finished, crediting its whole share. units is added without checking it against total.
        assertMonitorState();
        completeUnstartedSubMonitor();

        consume(units);
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#completed(long)
     */
    @Override
    public synchronized void completed(long units)
    {
        assertMonitorState();
        completeUnstartedSubMonitor();

        // Takes an absolute count: after completed(30), completed(50) consumes 20. A smaller value
        // throws.
        if (units < completed)
        {
            throw new IllegalArgumentException("Value is smaller than already completed work units");
        }
        else
        {
            consume(units - completed);
            return;
        }
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#completed()
     */
    @Override
    public synchronized long completed()
    {
        return completed;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#message(IFormattedMessage)
     */
    @Override
    public synchronized void message(IFormattedMessage message)
    {
        // The same state rules as increment apply, but an unstarted child is left alone. A null
        // message becomes "".
        assertMonitorState();

        this.message = message == null ? "" : message.getLocalisedValue();
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#newSubMonitor(long)
     */
    @Override
    public synchronized IUpdatableProgressMonitor newSubMonitor(long units)
    {
        return newSubMonitor(null, units);
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#newSubMonitor(IFormattedMessage, long)
     */
    @Override
    public synchronized IUpdatableProgressMonitor newSubMonitor(IFormattedMessage name, long units)
    {
        assertMonitorState();
        // An earlier child that was never started is finished here, so its share is credited
        // before it is replaced.
        completeUnstartedSubMonitor();

        // units is the share of this monitor's total that the child stands for. It must be finite
        // because the child's progress is scaled against it.
        if (units < 1)
        {
            throw new IllegalArgumentException("Work units consumed must be greater than zero");
        }
        else if (units == Long.MAX_VALUE)
        {
            throw new IllegalArgumentException("Work units consumed cannot be indeterminate");
        }

        // Only the newest child is remembered; getMessage and cancel reach no further.
        subMonitor = new SubProgressMonitor(this, name, units);
        return subMonitor;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#done()
     */
    @Override
    public synchronized void done()
    {
        // Repeated calls are allowed and do nothing.
        if (finished)
        {
            // ok to call done() when complete but will do nothing.
            return;
        }

        throwIfNotMonitorStarted();
        // A started child must be done first, or this throws.
        throwIfSubMonitorActive();

        completeUnstartedSubMonitor();

        // Consumes whatever is left up to total, so the percentage reaches 100 and a parent
        // receives the rest of this monitor's share.
        consume(total - completed);

        // Listeners run before finished is set, under this monitor's lock.
        notifyCompletionListeners();

        finished = true;
        indeterminate = false;
    }

    @Override
    public synchronized boolean isDone()
    {
        return finished;
    }

    /**
     * Called only by the monitor itself (or child monitors). This method is responsible for consuming work units - from
     * derived monitors and for propagating work up to parent monitors.
     *
     * @param units units consumed
     */
    protected void consume(long units)
    {
        // Not synchronized itself. Every caller shown is a synchronized method of this monitor, or
        // a child passing its scaled progress up.
        completed += units;
    }

    /**
     * A child monitor that reports its progress to the parent, scaled to the units it was given
     * from the parent's total.
     */
    private static class SubProgressMonitor extends ProgressMonitor
    {
        private final ProgressMonitor parent;
        private final long units; // units consumed by this monitor from parent's total

        public SubProgressMonitor(ProgressMonitor parent, IFormattedMessage name, long units)
        {
            super(name);

            this.parent = parent;
            this.units = units;
        }

        @Override
        public void done()
        {
            // super.done consumes the remainder, which passes up to the parent. Only then is the
            // parent's reference cleared, so the parent accepts work again.
            super.done();

            // if this is the current active sub monitor then deactivate it
            synchronized (parent)
            {
                if (parent.subMonitor == this)
                {
                    parent.subMonitorFinished();
                }
            }
        }

        @Override
        protected void consume(long units)
        {
            // The parent is credited the change in floor(units * completed / total), so rounding
            // never loses units. With units 10 and total 3, the steps credit 3, 3, then 4 at done.
            double x = Math.floor(this.units / (double) super.total * super.completed);

            super.consume(units);

            parent.consume((int) Math.floor(this.units / (double) super.total * super.completed - x));
        }
    }

    private void assertMonitorState()
    {
        throwIfNotMonitorStarted();
        throwIfSubMonitorActive();

        if (finished)
        {
            throw new IllegalStateException("Progress monitor is complete");
        }
    }

    private void throwIfSubMonitorActive()
    {
        if (subMonitorIsActive())
        {
            throw new IllegalStateException("Progress monitor has active sub monitor");
        }
    }

    private void throwIfNotMonitorStarted()
    {
        if (!hasStarted())
        {
            throw new IllegalStateException("Progress monitor has not been started");
        }
    }

    private void completeUnstartedSubMonitor()
    {
        // start(1) then done() credits the parent with the child's full share.
        if (subMonitor != null && !subMonitor.hasStarted())
        {
            // a sub monitor has been created but not used so fully consume parent's work
            subMonitor.start(1);
            subMonitor.done();
        }
    }

    /**
     * Synchronized because a parent calls this on a child, whose lock differs from its own.
     */
    private synchronized boolean hasStarted()
    {
        return started;
    }

    /**
     * Called from the child's done() so the parent stops treating it as active.
     */
    private synchronized void subMonitorFinished()
    {
        subMonitor = null;
    }

    private boolean subMonitorIsActive()
    {
        if (subMonitor != null && subMonitor.hasStarted())
        {
            return true;
        }
        return false;
    }

    private void notifyCompletionListeners()
    {
        for (IProgressMonitor.ICompletionListener listener : listeners)
        {
            listener.monitorComplete();
        }
    }
}
