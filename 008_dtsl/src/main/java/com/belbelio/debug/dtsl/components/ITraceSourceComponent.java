package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.ITraceSource;

/**
 * This component type represents a component that has a trace command interface and a trace data interface.
 * 
 * @deprecated The interface has been deprecated. You must replace this with com.belbelio.debug.dtsl.interfaces.ITraceSource and com.belbelio.debug.dtsl.components.IComponentConnection
 */
@Deprecated
public interface ITraceSourceComponent extends ITraceComponent, ITraceSource, IComponentConnection
{
}
