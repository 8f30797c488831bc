package com.belbelio.debug.core.interfaces.execution;

/**
 * Execution status filter result.
 */
public class ExecutionStatusFilterResult
{
	private final IExecutionStatus status;
	private final boolean suppress;

	/**
	 * Immutable pair of a status and a suppress flag; the status object itself is held as given,
	 * not copied.
	 */
	public ExecutionStatusFilterResult(IExecutionStatus status, boolean suppress)
	{
		this.status = status;
		this.suppress = suppress;
	}

	/**
	 * @return the status
	 */
	public IExecutionStatus getExecutionStatus()
	{
		return status;
	}

	/**
	 * @return whether the status is suppressed
	 */
	public boolean isSuppressed()
	{
		return suppress;
	}
}
