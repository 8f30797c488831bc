package com.belbelio.debug.trace.decode;

/**
 * The kind of a message record.
 */
public enum MessageType
{
	INFO,
	WARNING,
	ERROR,
	EXCEPTION,
	TRIGGER,
	CYCLE_COUNT,
	TIMESTAMP,
	REGRESSIVE_TIMESTAMP,
	CONTEXT_ID,
	VMID,
	DATA_TRACE
}
