package com.belbelio.debug.cli;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.progress.IProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.NewProgressJobEvent;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/** 
 * An observer of progress on an {@link IConnection}.
 * 
 */
public class ProgressObserver {

    /** A queue of active tasks. */
    private final Queue<IProgressMonitor> tasks = new ConcurrentLinkedQueue<IProgressMonitor>();
    
    /** The connection to observe. */
    private final IConnection connection;
    
    /** The progress indicator to notify. */
    private final IProgressIndicator indicator;

    /** The timer for re-painting the progress bar. */
    private Timer timer;
    
    /** The new progress job event observer. */
    private IEventObserver<NewProgressJobEvent> observer;

    /**
     * Create a new observer.
     * @param connection the connection.
     * @param indicator the progress indicator.
     */
    public ProgressObserver(IConnection connection,
                            IProgressIndicator indicator) {
        // Nothing is observed until initialise() is called.
        this.connection = connection;
        this.indicator = indicator;
    }

    // ---------------------------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------------------------
    
    /**
     * Starts listening for new progress jobs on the connection.
     * @throws DebugException if the observer cannot be registered.
     */
    public void initialise() throws DebugException {
        // The timer exists before the observer is registered, so an event arriving at once finds
        // it. new Timer() runs a non-daemon thread, which keeps the JVM alive until cleanup()
        // cancels it.
        timer = new Timer();
        
        // Listen for new progress jobs
        observer = new IEventObserver<NewProgressJobEvent>() {
            public void observeEvent(NewProgressJobEvent event) {
                // Process each progress job in the event
                for (IProgressMonitor monitor : event.getProgressJob()) {
                    // The monitor is queued before its bar starts, so areActiveTasks() already
                    // reports it. Each monitor is then polled every 100 ms, starting at once.
                    tasks.add(monitor);
                    
                    // Create a new progress bar for this monitor
                    int id = indicator.start(monitor.getName(), monitor.isIndeterminate());
                    
                    // Schedule progress value updates
                    timer.schedule(new ProgressTask(monitor, id), 0, 100);
                }
            }
        };
        connection.getEventManager().addEventObserver(NewProgressJobEvent.class, observer);
    }

    /**
     * Stops listening for progress jobs and cancels the timer.
     * @throws DebugException if the observer cannot be removed.
     */
    public void cleanup() throws DebugException {
        // Stop listening for events and cancel active timers
        if (observer != null) {
            // The observer is removed before the timer is cancelled, because scheduling on a
            // cancelled Timer throws IllegalStateException. The null checks let cleanup run even
            // if initialise never did.
            connection.getEventManager().removeEventObserver(NewProgressJobEvent.class, observer);
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * @return true if there are any active progress tasks, false otherwise.
     */
    public boolean areActiveTasks() {
        // A task leaves the queue only in monitorComplete, after its bar has been finished.
        return !tasks.isEmpty();
    }

    /**
     * Cancels all active tasks.
     */
    public void cancelActiveTasks() {
        // ConcurrentLinkedQueue iteration does not fail while completion listeners remove tasks. A
        // task removed during the loop may or may not be cancelled.
        for (IProgressMonitor task : tasks) {
            task.cancel();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Public interfaces
    // ---------------------------------------------------------------------------------------------
    
    /**
     * A progress bar.
     */
    public interface IProgressIndicator {
        
        /**
         * Creates a new progress bar.
         * @param name the progress bar label.
         * @param indeterminate true if the progress task will be indeterminate, false otherwise.
         * @return the id for this progress bar.
         */
        public int start(String name, boolean indeterminate);
        
        /**
         * Updates a progress bar.
         * @param id the progress bar id.
         * @param percentDone the percent done.
         * @param message the progress message.
         */
        public void update(int id, int percentDone, String message);
        
        /**
         * Finishes a progress bar.
         * @param id the progress bar id.
         */
        public void finish(int id);
    }

    // ---------------------------------------------------------------------------------------------
    // Inner classes
    // ---------------------------------------------------------------------------------------------

    /**
     * A progress task.
     */
    private class ProgressTask extends TimerTask {

        /** The progress monitor for the task. */
        private final IProgressMonitor monitor;
        /** The internal id of the task. */
        private final int id;

        /** True if the monitor is complete. */
        private volatile boolean finished;

        /**
         * Create a new task.
         * @param monitor the progress monitor.
         * @param id the internal id of the task.
         */
        public ProgressTask(IProgressMonitor monitor, int id) {
            super();
            this.monitor = monitor;
            // The completion listener is attached in the constructor, before the task is
            // scheduled.
            this.id = id;
            
            // Listen for completion event
            monitor.addCompletionListener(new CompletionListener());            
        }

        // ------------------------------------------------------------------------------------------
        // Implementation
        // ------------------------------------------------------------------------------------------
        
        @Override
        public void run() {
            // The monitor is read before the task lock is taken: the monitor holds its own lock
            // while it calls monitorComplete, which takes the task lock.
            int percentDone = monitor.getPercentDone();
            String message = monitor.getMessage();
            // Sync on task rather than monitor
            synchronized (this) {
                
                // Only update while the task has not been marked finished
                if (!finished && percentDone < 100) {
                    // finished is volatile, so this timer thread sees a completion set on another
                    // thread. Updates also stop once the monitor reports 100 percent.
                    indicator.update(id, percentDone, message);
                }
            }
        }

        // ------------------------------------------------------------------------------------------
        // Inner classes
        // ------------------------------------------------------------------------------------------
        
        /**
         * A completion listener for a progress monitor.
         */
        private class CompletionListener implements IProgressMonitor.ICompletionListener {
            
            public void monitorComplete() {
                // Sync on the task, so that run() cannot update the bar while it is being finished
                synchronized (ProgressTask.this) {
                    // The bar is finished before finished is set and the task is cancelled, so
                    // later timer runs make no further updates.
                    indicator.finish(id);
                    finished = true;
                    cancel();
                    
                    // Remove from task queue last, so that areActiveTasks()
                    // returns true until the task is fully finished
                    tasks.remove(monitor);
                }
            }
        }
    }
    
}
