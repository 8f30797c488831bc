/*
 * Gives a streaming trace capture the connection lifecycle with no hardware work. connect()
 * registers it with the configuration, disconnect() removes it, and the pre and post hooks are
 * empty.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDeviceConnection;

/**
 * The ConnectableStreamingTraceCaptureBase class provides the default implementation of
 * the IStreamingTraceCapture and the IDeviceConnection interfaces.
 */
public class ConnectableStreamingTraceCaptureBase extends StreamingTraceCaptureBase implements IDeviceConnection {


	public ConnectableStreamingTraceCaptureBase(IConfiguration configuration, String name) {
		super(configuration, name);
	}
	

    @Override
	public void connect() throws DTSLException {
        m_Configuration.addConnectedDevice(this);
    }

    @Override
	public void disconnect() {
        m_Configuration.removeConnectedDevice(this);
    }

    @Override
	public boolean isConnected() {
        // Reports false even after connect(), because no connected flag is kept.
        return false;
    }

    @Override
	public void postConnect() throws DTSLException {
    }

    @Override
	public void preDisconnect() throws DTSLException {
    }

}
