package com.belbelio.debug.flashprogrammer;

/**
 * A progress reporter that reports nothing, used where the client gives none.
 */
public class NullProgress implements IProgress {

    @Override
    public void progress(String description, long workUnits) {
        // Nothing to report to
    }

    @Override
    public IProgress subOperation(String description, long startWorkUnit, long totalWorkUnits) {
        return this;
    }

    @Override
    public void completed(OperationResult result, String message) {
        // Nothing to report to
    }
}
