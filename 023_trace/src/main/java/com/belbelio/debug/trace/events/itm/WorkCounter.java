package com.belbelio.debug.trace.events.itm;

import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;

public class WorkCounter {
private final long m_total;
int m_total_units;
int m_units_notified;

public WorkCounter(long total_work, int total_units) {
	m_total = total_work;
	m_total_units = total_units;
}

/// <summary>
/// Record progress, updating the progress monitor if necessary.
/// </summary>
/// <param name="monitor">
/// Progress monitor, nominally defined with a scale of 100 units.
/// </param>
/// <param name="remaining">
/// How much work remains
/// (smaller => more units to increment).
/// </param>
public void notifyWorkRemaining(
        IUpdatableProgressMonitor monitor, long remaining)
        throws OperationCancelledException
{
	// Cancellation is checked on every call, before any progress is reported.
	if (monitor.isCancelled()) {
		throw new OperationCancelledException();
	}
	// Example: total 1000, remaining 250 and 100 units give 75 completed. Units only ever go up,
	// so the monitor never moves back when remaining work grows.
	final int units_completed = (int)((double)(m_total-remaining) / m_total * m_total_units);
	if(m_units_notified<units_completed) {
		int increment = units_completed - m_units_notified;
		monitor.increment(increment);
		m_units_notified = units_completed;
	}
}
}
