package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.text.IMessage;

import java.util.List;

/**
 * Represents a single job to scan and record information about an image file.
 * 
 */
public interface IJob extends Runnable {

    /**
     * Get the name of the job. The job's name is used to identify the job in
     * the job manager.
     *
     * @return the job name
     */
    IMessage getJobName();

    /**
     * Initialise the job.
     *
     * @throws ImageReaderException if an error in reading data from the image
     *             is encountered
     * @throws DebugException if an unexpected error occurs
     */
    void initialise() throws ImageReaderException, DebugException;

    /**
     * Run the job to obtain the required information about the associated image
     * file.
     */
    @Override
    void run();

    /**
     * Get the length of the job.
     *
     * @return the job length
     */
    long getLength();

    /**
     * Get the progress of the job.
     *
     * @return the job progress
     */
    long getProgress();

    /**
     * Check if an error has occurred during job execution.
     *
     * @return true if an error has occurred, false otherwise
     */
    boolean hasErrors();

    /**
     * Get all the errors that occurred during job execution. This list may not
     * contain all the errors of a task as the job records only a certain number
     * of errors.
     *
     * @return the list of thrown errors
     */
    List<ImageReaderException> getErrors();
}
