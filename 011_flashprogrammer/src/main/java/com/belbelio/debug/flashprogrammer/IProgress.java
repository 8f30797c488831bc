package com.belbelio.debug.flashprogrammer;

/**
 * Provides progress reporting services from the implementation back to the consumer
 *
 */
public interface IProgress {

    /** The result of the operation */
    public enum OperationResult {
        /**
         * Each operation ends with one of these through completed. Note that progress takes the
         * work done since the previous call, not a running total, while subOperation takes an
         * absolute start point.
         */
        SUCCESS,
        FAILURE,
        CANCELLED
    }
    
    /**
     * Track progress of the operation
     * @param description description of current actions
     * @param workUnits number of abstract work units completed since last call to progress
     */
    public void progress(String description, long workUnits);

    
    /**
     * An operation that will take some time
     * @param description description of current actions
     * @param startWorkUnit work unit starting point of this operation
     * @param totalWorkUnits total work units that will be performed 
     * @return the submonitor
     */
    public IProgress subOperation(String description, long startWorkUnit, long totalWorkUnits);

    /**
     * Signal the completion of the operation
     * @param result the status of the operation
     * @param message additional message to send
     */
    public void completed(OperationResult result, String message);
}
