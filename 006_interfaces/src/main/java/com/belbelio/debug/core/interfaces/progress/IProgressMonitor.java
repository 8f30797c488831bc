package com.belbelio.debug.core.interfaces.progress;

/**
 * Represents a progress monitor.
 */
public interface IProgressMonitor {

    /**
     * @return The name of the progress job.
     */
    String getName();

    /**
     * @return The percent of completion for the progress job.
     */
    int getPercentDone();

    /**
     * @return The message associated with a progress job. Null if no message.
     */
    String getMessage();

    /**
     * An indeterminate progress job is one that operates in an unmeasured way.
     * <p>A progress job will be determinate once it becomes measured. An indeterminate job can
     * say how much total work it will perform until it is sufficiently progressed to predict the
     * final actual workload.</p>
     *
     * @return true if the job is indeterminate, false otherwise.
     */
    boolean isIndeterminate();


    /**
     * Determine whether a job has been cancelled.
     *
     * @return true if the job is cancelled, otherwise false.
     */
    boolean isCancelled();

    /**
     * Cancel the job and all its ancestors.
     */
    void cancel();

    /**
     * Add a completion listener to the job.
     *
     * @param listener The listener.  Must not be null.
     */
    void addCompletionListener(ICompletionListener listener);


    /**
     * Represents a listener for progress job completion events.
     */
    interface ICompletionListener {
        /**
         * Notify that the progress job is complete (successful or otherwise).
         */
        void monitorComplete();
    }
}
