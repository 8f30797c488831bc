package com.belbelio.debug.trace.decode;

/**
 * Exceptions of A and R profile cores as numbered in ETMv3 and PTM exception packets.
 */
public enum TraceExceptionNonMClass implements ITraceException
{
	/**
	 * The ordinal is the exception number, so entries must keep this order.
	 */
	NO_EXCEPTION, HALTING_DEBUG, SECURE_MONITOR, HYPERVISOR_ENTRY, ASYNC_DATA_ABORT, JAZELLE_OR_THUMBEE, RESERVED_6, RESERVED_7,
	PROCESSOR_RESET, UNDEFINED_INSTRUCTION, SVC, PREFETCH_ABORT, DATA_ABORT, GENERIC, IRQ, FIQ;

	@Override
	public String getTitle()
	{
		return name();
	}

	@Override
	public int getNumber()
	{
		return ordinal();
	}

	/**
	 * @return the exception with this number, or null for a number that names none
	 */
	public static ITraceException get(int exceptionNumber)
	{
		TraceExceptionNonMClass[] values = values();
		if ((exceptionNumber >= 0) && (exceptionNumber < values.length))
		{
			return values[exceptionNumber];
		}
		return null;
	}
}
