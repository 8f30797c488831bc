package com.belbelio.debug.core.interfaces.progress;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.AbstractEvent;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * Event that notifies that progress jobs started in children connection and reports them with the event.
 */
public class NewProgressJobEvent extends AbstractEvent {

    /**
     * Maintains the list of monitors.
     */
    private final @NonNull List<IProgressMonitor> jobs;
    
    /** 
     * The title for the progress job.
     */
    private String title; 
    
    public NewProgressJobEvent(@NonNull IConnection connection, @NonNull List<IProgressMonitor> jobs, String title) {
        super(connection);
        // An explicit check is needed because NonNull is only a static-analysis hint and enforces
        // nothing at run time. Title is not checked.
        if (jobs == null) {
            throw new NullPointerException("jobs can't be null");
        }
        this.jobs = jobs;
        this.title = title;
    }

    /**
     * The job to monitor.
     *
     * @return the job.
     */
    public List<IProgressMonitor> getProgressJob() { 
        // The list is returned as it was passed in, not copied, so later changes by the caller
        // show here.
        return jobs; 
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * @return the title of the progress job.
     */
    public String getTitle() {
        return title;
    }
}
