package com.belbelio.debug.core.interfaces.progress;

import com.belbelio.text.IFormattedMessage;

/**
 * A progress monitor which does nothing, for use by code executing in situations where it expects a progress
 * monitor but one is not supplied.
 * <p>It will never be cancelled. Can be sub monitored.</p>
 */
public class NullProgressMonitor implements IUpdatableProgressMonitor {
    @Override
    public String getName() {
        return "";
    }

    @Override
    public int getPercentDone() {
        return 0;
    }

    @Override
    public String getMessage() {
        return "";
    }

    @Override
    public boolean isIndeterminate() {
        // Reported as determinate, yet start records nothing, so the percentage stays 0.
        return false;
    }

    @Override
    public boolean isCancelled() {
        // It is never cancelled and cancel does nothing, so loops that poll for cancellation run
        // to the end.
        return false;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void addCompletionListener(final ICompletionListener listener) {

    }

    @Override
    public void start(final long workUnits) {

    }

    @Override
    public void increment(final long workUnits) {

    }

    @Override
    public void completed(final long workUnits) {

    }

    @Override
    public long completed() {
        return 0;
    }

    @Override
    public void message(final IFormattedMessage message) {

    }

    @Override
    public void done() {
    }

    @Override
    public boolean isDone() {
        return false;
    }

    /**
     * Each sub-monitor is another no-op instance, so sub-jobs stay silent and callers need no null
     * check.
     */
    @Override
    public IUpdatableProgressMonitor newSubMonitor(final long completionContribution) {
        return new NullProgressMonitor();
    }

    @Override
    public IUpdatableProgressMonitor newSubMonitor(IFormattedMessage initialMessage, final long completionContribution) {
        return new NullProgressMonitor();
    }
}
