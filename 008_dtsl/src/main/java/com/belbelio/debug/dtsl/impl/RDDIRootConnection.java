/*
 * Implements the root connection by wrapping one RDDIConnection built in the constructor and
 * forwarding each interface method to it unchanged, so any required order between connect, the
 * interface getters and disconnect is whatever that connection enforces. Observer registration
 * also passes straight through, with no extra state kept here.
 */
package com.belbelio.debug.dtsl.impl;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.rddi.IDebugObserver;
import com.belbelio.debug.dtsl.rddi.RDDIConnection;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.IJTAG;
import com.belbelio.rddi.IRDDI;
import com.belbelio.rddi.IStreamingTrace;
import com.belbelio.rddi.ITrace;

import java.util.Map;

/**
 * Root connection backed by an RDDI connection.
 */
public class RDDIRootConnection implements IRootConnection {

	/**
	 * Assigned only in the constructor; because the constructor either sets it or throws, every
	 * delegating method can use it without a null check.
	 */
	RDDIConnection m_Connection;
	
	public RDDIRootConnection(RDDIConnection.ConnectionParameters params) throws DTSLException {
		try {
			m_Connection = new RDDIConnection(params);
		} catch(DTSLException e) {
			// Rewraps a creation failure so the message names the address, or the config file when
			// no address was given, keeping the original exception as the cause.
			throw new DTSLException(Messages.ROOT_CONNECTION_FAILED.format(params.address != null ? params.address : params.configFile),e);
		}
	}

	@Override
	public IDebug getDebug() throws DTSLException {
		return m_Connection.getDebug();
	}

	@Override
	public ITrace getTrace() throws DTSLException {
		return m_Connection.getTrace();
	}

	@Override
	public IStreamingTrace getStreamingTrace() throws DTSLException {
		return m_Connection.getStreamingTrace();
	}

	@Override
	public IJTAG getJTAG() throws DTSLException {
		return m_Connection.getJTAG();
	}

	@Override
	public IRDDI getRDDI() throws DTSLException {
		return m_Connection.getRDDI();
	}

	@Override
	public void connect() throws DTSLException {
		m_Connection.connect();
	}

	@Override
	public void disconnect() {
		m_Connection.disconnect();
	}

	@Override
	public String getConnectionAddress() {
		return m_Connection.getConnectionAddress();
	}

	@Override
	public String getRDDIInfo() {
		return m_Connection.getRDDIInfo();
	}

	@Override
	public String getConnectionInfo() {
		return m_Connection.getConnectionInfo();
	}

	@Override
	public void addDebugEventObserver(IDebugObserver observer) throws DTSLException {
		m_Connection.addDebugEventObserver(observer);
	}

	@Override
	public void removeDebugEventObserver(IDebugObserver observer) throws DTSLException {
		m_Connection.removeDebugEventObserver(observer);
	}

	@Override
	public String getConfigFile() {
		return m_Connection.getConfigFile();
	}

	@Override
	public Map<String, String> getUserModifiableConfigItems() {
		return m_Connection.getUserModifiableConfigItems();
	}

}
