/*
 * Configures a trace funnel, which is on only while trace runs. Callers build an 8-bit mask of
 * enabled input ports. traceStart writes that mask together with a hold time into the control
 * register, and traceStop writes the hold time with no ports, which disables the funnel. Mask
 * changes therefore take effect only at the next traceStart. getRegistersForCurrentConfiguration
 * reads back each register listed in CSFunnelRegisters for a snapshot.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CSFunnel extends ConnectableTraceDevice {

	/**
	 * Goes into bits 8 and up of the control value, above the port mask.
	 */
	int m_HoldTime = 3;
	
	/**
	 * One bit per input port, 0 to 7. It is only written to the hardware in traceStart.
	 */
	int m_EnabledPorts = 0;
		
	public CSFunnel(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		super(configuration, deviceNo, name);
	}

	public void setAllPortsEnabled() {
		m_EnabledPorts = 0xFF;
	}
	
	public void setAllPortsDisabled() {
		m_EnabledPorts = 0;
	}
	
	public void setPortEnabled(int port) throws DTSLException {
		// Ports above 7 are rejected, because they would fall outside the 8-bit mask and into the
		// hold-time bits.
		if (port < 0 || port > 7) throw new DTSLException(Messages.INVALID_TRACE_FUNNEL_PORT.format(port));
		m_EnabledPorts |= 1 << port;
	}
	
	public void setPortDisabled(int port) throws DTSLException {
		if (port < 0 || port > 7) throw new DTSLException(Messages.INVALID_TRACE_FUNNEL_PORT.format(port));
		m_EnabledPorts &= ~(1 << port);
	}
	
	@Override
	public void postConnect() throws DTSLException {

		// nothing to do
		
	}
	
	@Override
	public void traceStart(ITraceCapture traceCapture) throws DTSLException {

		try {
			// With the default hold time of 3 and ports 0 and 2 enabled, the value written is
			// (3<<8)|0x05 = 0x305.
			writeRegister(CSFunnelRegisters.FUNNEL_CONTROL.id, (m_HoldTime << 8) | m_EnabledPorts);
		} catch (DTSLException e) {
			throw new DTSLException(Messages.FUNNEL_CONFIGURATION_FAILED, e);
		}
		
	}

	@Override
	public void traceStop(ITraceCapture traceCapture) throws DTSLException {
		
		try {
			writeRegister(CSFunnelRegisters.FUNNEL_CONTROL.id, (m_HoldTime << 8));
		} catch (DTSLException e) {
			throw new DTSLException(Messages.FUNNEL_CONFIGURATION_FAILED, e);
		}
		// not enabling any ports disables the Funnel.
	}

	@Override
	public Map<String, String> getMetadata() {
		return Collections.emptyMap();
	}

	public List<RegisterValue> getRegistersForCurrentConfiguration() {
		List<RegisterValue> regs = new ArrayList<RegisterValue>();
		for (CSFunnelRegisters register : CSFunnelRegisters.values()) {
			try {
				// A register whose read fails is skipped, so the list can hold fewer entries than
				// the enum has constants.
				int registerValue = readRegister(register.getID());
				regs.add(new RegisterValue(register.getName(), register.getID(), 32, new int[]{registerValue}));
			} catch (DTSLException e) {
				// unreadable registers are left out
			}
		}
		return regs;
	}
	
	public enum CSFunnelRegisters {
		
		/**
		 * Numeric IDs passed to readRegister and writeRegister: control is 0 and priority is 1.
		 */
		FUNNEL_CONTROL(0),
		PRIORITY_CONTROL(1);

		CSFunnelRegisters(int id)
		{
			this.id = id;
		}
		
		public int getID()
		{
			return this.id;
		}
		
		public String getName() {
			return toString();
		}
		
		private int id;
	}
	
}
