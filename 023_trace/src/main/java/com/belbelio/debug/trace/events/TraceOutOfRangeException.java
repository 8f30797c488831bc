package com.belbelio.debug.trace.events;

/**
 * out of range
 */
public class TraceOutOfRangeException extends Exception {
}
