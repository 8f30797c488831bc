package com.belbelio.debug.dtsl;

/**
 * Extension of ITraceSource that has STM specific features
 */
public interface ISTMTraceSource extends ITraceSource
{
}
