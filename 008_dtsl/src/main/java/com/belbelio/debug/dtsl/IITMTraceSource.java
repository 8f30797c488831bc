package com.belbelio.debug.dtsl;

/**
 * Extension of ITraceSource that has ITM specific features
 */
public interface IITMTraceSource extends ITraceSource
{
}
