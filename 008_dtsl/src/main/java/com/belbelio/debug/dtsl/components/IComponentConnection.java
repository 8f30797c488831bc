/*
 * Declares a deprecated interface that inherits IDeviceConnection and adds no members of its own.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;

@Deprecated
public interface IComponentConnection extends IDeviceConnection {

}
