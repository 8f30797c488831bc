package com.belbelio.debug.core.interfaces.progress;

import com.belbelio.text.IFormattedMessage;

/**
 * Represents a hierarchy of progress monitors which can be incrementally updated by multiple producers.
 * <p>A root monitor can't be cancelled. Once a monitor is finished, it reports as 100% complete</p>
 */
public interface IUpdatableProgressMonitor extends IProgressMonitor {

    /**
     * Initialise the progress job monitor with the expected total amount of work.
     * <p>If this method is never called, the job is deemed indeterminate</p>
     *
     * @param workUnits The total number of work units.
     */
    void start(long workUnits);

    /**
     * Set the actual descriptive message.
     *
     * @param message Message to display to the user.
     */
    void message(IFormattedMessage message);

    /**
     * Increment the work done by a given number of work units relative to the current progress.
     *
     * @param workUnits work units.
     */
    void increment(long workUnits);

    /**
     * Notify the monitor that a certain amount of work has been completed.
     *
     * @param workUnits Work units completed.
     */
    void completed(long workUnits);

    /**
     * @return the total amount of completed work for this job.
     */
    long completed();


    /**
     * Notify that a job is complete and any subsequent calls to increment will have no effect.
     */
    void done();

    /**
     * @return true once the job is complete
     */
    boolean isDone();

    /**
     * Constant for an indeterminate job.
     */
    long INDETERMINATE = Long.MAX_VALUE;

    /**
     * Create and return a progress monitor to represent the progress of a sub-job.
     *
     * @param completionContribution the percent completion this sub-job will contribute to the parent job.
     * @return the created sub-monitor for the job.
     */
    IUpdatableProgressMonitor newSubMonitor(long completionContribution);


    /**
     * Create and return a progress monitor to represent the progress of a sub-job with initial message.
     *
     * @param initialMessage the initial message to show for the created monitor.
     * @param completionContribution the percent completion this sub-job will contribute to the parent job.
     * @return the created sub-monitor for the job.
     */
    IUpdatableProgressMonitor newSubMonitor(IFormattedMessage initialMessage, long completionContribution);



}
