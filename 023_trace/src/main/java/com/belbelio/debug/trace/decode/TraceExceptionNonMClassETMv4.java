package com.belbelio.debug.trace.decode;

/**
 * Exceptions of A and R profile cores as numbered in ETMv4 exception packets.
 */
public enum TraceExceptionNonMClassETMv4 implements ITraceException
{
	/**
	 * The ordinal is the exception number, so entries must keep this order.
	 */
	PE_RESET, DEBUG_HALT, CALL, TRAP, SYSTEM_ERROR, RESERVED_5, INSTRUCTION_DEBUG, DATA_DEBUG, RESERVED_8, RESERVED_9,
	ALIGNMENT, INSTRUCTION_FAULT, DATA_FAULT, RESERVED_13, IRQ, FIQ;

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
	 * Numbers past the named ones are reserved; 16 gives "RESERVED16".
	 */
	public static ITraceException get(int exceptionNumber)
	{
		TraceExceptionNonMClassETMv4[] values = values();
		if ((exceptionNumber >= 0) && (exceptionNumber < values.length))
		{
			return values[exceptionNumber];
		}
		return new GenericTraceException("RESERVED" + exceptionNumber, exceptionNumber);
	}
}
