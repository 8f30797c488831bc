/*
 * Joins the trace device, trace source and device connection interfaces, adding no members.
 */
package com.belbelio.debug.dtsl.interfaces;

public interface IELATraceSource extends ITraceDevice, ITraceSource, IDeviceConnection {
}
