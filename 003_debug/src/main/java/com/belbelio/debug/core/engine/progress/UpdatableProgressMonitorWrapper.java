/*
 * Every method forwards to one wrapped monitor, so all progress state (start, counts, message,
 * cancellation, completion) lives in that monitor and this class keeps none of its own. Subclasses
 * override single methods to add behaviour around the forwarded call, as ProgressJob does with
 * start. The wrapper adds no locking; any thread safety comes from the wrapped monitor.
 */
package com.belbelio.debug.core.engine.progress;

import com.belbelio.debug.core.interfaces.progress.IProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.text.IFormattedMessage;

/**
 * {@link IUpdatableProgressMonitor} wrapper for internal usage.<br>
 * <br>
 */
public class UpdatableProgressMonitorWrapper implements IUpdatableProgressMonitor
{
    /**
     * Protected so subclasses can reach the real monitor directly, for example to hand it, rather
     * than the wrapper, to listeners or events.
     */
    protected final IUpdatableProgressMonitor wrapped;

    /**
     * Progress monitor wrapper constructor.
     *
     * @param monitor progress monitor being wrapped
     */
    public UpdatableProgressMonitorWrapper(IUpdatableProgressMonitor monitor)
    {
        super();

        // Stored as given with no null check, so a null monitor fails with NullPointerException on
        // the first forwarded call, not here.
        wrapped = monitor;
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#getName()
     */
    @Override
    public String getName()
    {
        return wrapped.getName();
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#getPercentDone()
     */
    @Override
    public int getPercentDone()
    {
        return wrapped.getPercentDone();
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#getMessage()
     */
    @Override
    public String getMessage()
    {
        return wrapped.getMessage();
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#isIndeterminate()
     */
    @Override
    public boolean isIndeterminate()
    {
        return wrapped.isIndeterminate();
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#isCancelled()
     */
    @Override
    public boolean isCancelled()
    {
        return wrapped.isCancelled();
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#cancel()
     */
    @Override
    public void cancel()
    {
        wrapped.cancel();
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#addCompletionListener(com.belbelio.debug.core.interfaces.progress.IProgressMonitor.ICompletionListener)
     */
    @Override
    public void addCompletionListener(IProgressMonitor.ICompletionListener listener)
    {
        wrapped.addCompletionListener(listener);
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#start(long)
     */
    @Override
    public void start(long total)
    {
        // Subclasses that override this should call super first. The wrapped monitor then rejects
        // a second start or a total below 1 before any extra work runs.
        wrapped.start(total);
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#increment(long)
     */
    @Override
    public void increment(long units)
    {
        wrapped.increment(units);
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#completed(long)
     */
    @Override
    public void completed(long units)
    {
        wrapped.completed(units);
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IProgressMonitor#completed()
     */
    @Override
    public long completed()
    {
        return wrapped.completed();
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#message(IFormattedMessage)
     */
    @Override
    public void message(IFormattedMessage message)
    {
        wrapped.message(message);
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#done()
     */
    @Override
    public void done()
    {
        // Completion listeners are registered on and notified by the wrapped monitor, so they fire
        // whether done is called here or on the wrapped monitor directly.
        wrapped.done();
    }

    /**
     * Reports the wrapped monitor's finished flag. A cancelled but not finished monitor still
     * returns false here.
     */
    @Override
    public boolean isDone()
    {
        return wrapped.isDone();
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#newSubMonitor(long)
     */
    @Override
    public IUpdatableProgressMonitor newSubMonitor(long units)
    {
        // Returns the wrapped monitor's sub monitor unwrapped, so subclass overrides such as
        // ProgressJob.start do not apply to sub monitors.
        return wrapped.newSubMonitor(units);
    }

    /**
     * @see com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor#newSubMonitor(IFormattedMessage, long)
     */
    @Override
    public IUpdatableProgressMonitor newSubMonitor(IFormattedMessage name, long units)
    {
        return wrapped.newSubMonitor(name, units);
    }
}
