package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.ITraceDevice;

/**
 * This component type represents a component that has a trace data interface.
 * 
 * @deprecated The interface has been deprecated. You must replace this with com.belbelio.debug.dtsl.interfaces.ITraceDevice
 */
@Deprecated
public interface ITraceComponent extends ITraceDevice
{
}
