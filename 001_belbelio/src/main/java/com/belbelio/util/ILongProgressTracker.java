package com.belbelio.util;

/**
 * Follows the progress of a long-running job measured in a long count (bytes read, for example)
 * and tells the job when to stop.
 */
public interface ILongProgressTracker
{
    /** Reports how far the job has got. */
    void setCurrent(long current);

    /** @return true once the job should stop */
    boolean isCanceled();
}
