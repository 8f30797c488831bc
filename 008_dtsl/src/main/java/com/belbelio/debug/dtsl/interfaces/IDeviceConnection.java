package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

/** 
 * The DTSL configuration script needs a method to tell the device
 * manager which devices to probe for info, and recover. These details
 * are exposed via this interface to represent the basic connect/disconnect
 * actions.
 *
 */
public interface IDeviceConnection {
    public String getName();
    /**
     * connect and preDisconnect can throw DTSLException, but disconnect cannot, so disconnect has
     * to deal with its own failures.
     */
    public void connect() throws DTSLException;
    public void disconnect();
    public boolean isConnected();
    
    /**
     * Allows the implementor to do any hardware actions prior to 
     * the trace manager starting trace captures - this make minimal
     * use of DTSL functions
     * @throws DTSLException 
     */
    public void postConnect() throws DTSLException;
    
    public void preDisconnect() throws DTSLException;
}
