package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.RDDI_SYNCH_OP;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 * Class for multi-processor symmetric multiprocessor (SMP) devices that use the 
 * RDDI synchronize interface to control cores. This uses the 
 * {@link IDebug#synchronize} method to synchronise the devices when cores
 * are started or stopped.
 * </p>
 */
public class RDDISyncSMPDevice extends SMPDevice {

	/**
	 * Creates a synchronised multiprocessor device.
	 *  
	 * @param configuration Debugger configuration
	 * @param name Name
	 * @param devices List of devices (for example CortexCores) in this SMP cluster.
	 * @throws DTSLException
	 */
	public RDDISyncSMPDevice(IConfiguration configuration,
			                 String name, 
	                         Collection<?> devices) 
	throws DTSLException
	{
		super(configuration, name, devices);
	}

	/**
	 * Creates a synchronised multiprocessor device.
	 *  
	 * @param configuration Debugger configuration
	 * @param name Name
	 * @param id Device ID
	 * @param devices List of devices (for example CortexCores) in this SMP cluster.
	 * @throws DTSLException
	 */
	@Deprecated
	public RDDISyncSMPDevice(IConfiguration configuration,
			                 String name, 
			                 final int id, 
	                         Collection<?> devices)
	throws DTSLException
	{
		super(configuration, name, id, devices);
	}

	@Override
	protected void startCores(List<IDevice> devices) throws DTSLException {
		// An empty list makes no synchronize call.
		if (devices.size() != 0) {
			final int[] deviceNos = new int[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				// IDs go in list order as the RDDI device numbers for a single synchronised GO.
				deviceNos[i] = devices.get(i).getID();
			}

			try {
				getDebug().synchronize(RDDI_SYNCH_OP.RDDI_SYNCH_GO, deviceNos);
			} catch (RDDIException e) {
				throw new NativeException(e);
			}
		}
	}

	@Override
	protected void stopCores() throws DTSLException {
		// Stop order is whatever getDeviceStopSequence returns. Unlike startCores, synchronize is
		// called even when the list is empty.
		final List<IDevice> devices = getDeviceStopSequence();

		final int[] deviceNos = new int[devices.size()];
		for (int i = 0; i < devices.size(); i++) {
			deviceNos[i] = devices.get(i).getID();
		}

		try {
			getDebug().synchronize(RDDI_SYNCH_OP.RDDI_SYNCH_STOP, deviceNos);
		} catch (RDDIException e) {
			throw new NativeException(e);
		}
	}

	/**
	 * Returns the configuration's RDDI debug interface.
	 */
	IDebug getDebug() throws RDDIException {
		try {
			return m_configuration.getDebug();
		
		} catch (DTSLException e) {
			// Callers handle only RDDIException and wrap it as NativeException, so a missing debug
			// interface is reported with error 57.
			throw new RDDIException(57, "Cannot get debug interface for " + getName());
		}
	}
}
