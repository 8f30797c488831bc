/*
 * Describes a device by a type string and a class string; four constants name device classes.
 */
package com.belbelio.debug.dtsl.interfaces;

public interface IDeviceInfo {

	String CLASS_CORE         = "core";
	String CLASS_TRACE_SOURCE = "trace_source";
	String CLASS_TRACE_SINK   = "trace_sink";
	String CLASS_TRACE_LINK   = "trace_link";

	String getType();
	String getDeviceClass();
}
