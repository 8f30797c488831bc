/*
 * Runs a group of sub-devices as one SMP device by acting on a single core at a time. Start and
 * stop walk the sub-devices in order and apply the operation to the first one that does not report
 * RDDI error 84; any other native error is rethrown at once. SMP mode switching does nothing.
 * Software breakpoints become hardware execution breakpoints whose flag word is built from the
 * caller's security and mode bits.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.rddi.RDDI_Event;
import com.belbelio.rddi.RDDI_HWBRK_ATYPE;
import com.belbelio.rddi.RDDI_HWBRK_DTYPE;
import com.belbelio.rddi.RDDI_HWBRK_TYPE;

import java.util.Collection;
import java.util.List;

public class CadiSyncSMPDevice extends SMPDevice {

	public CadiSyncSMPDevice(IConfiguration configuration, 
							  String name, Collection<IDevice> devices) throws DTSLException {
		super(configuration, name, devices);
	}

	/**
	 * Constructor with a specified device id.
	 * @param	configuration	Processing Engine configuration interface.
	 *
	 * @param	name			Name of device
	 *
	 * @param	id				Device id for top-level memory map
	 *
	 * @throws DTSLException
	 */
	@Deprecated
	public CadiSyncSMPDevice(IConfiguration configuration,
                                String name, int id, Collection<IDevice> devices) throws DTSLException {
		super(configuration, name, id, devices);
	}

	@Override
	protected boolean enableSMPMode() {
		return false;
	}

	@Override
	protected void disableSMPMode() {
	}

	/**
	 * Starts the first sub-device that is powered up; the others
	 * follow it through synchronised execution.
	 */
	@Override
	public void startCores(final List<IDevice> devices) throws DTSLException {
		// The devices argument is not consulted; the core is chosen from getSubDevices().
		doWithFirstPoweredUpCore(new DeviceAction() {

			@Override
			public void do_it(IDevice device) throws DTSLException {
                device.go();
                // The running state is recorded only after go() succeeds, so a core without power
                // leaves the state unchanged and the next core is tried.
                RDDI_Event rddiEvent = createRunningEvent(device.getID());
                setDeviceState(rddiEvent);
			}
			
		});
	}

	/**
	 * Returns after the first device on which the action completes. A failure with code 84 is
	 * remembered and the loop moves on; any other native error propagates and ends the walk.
	 */
	private void doWithFirstPoweredUpCore(DeviceAction action) throws DTSLException {		
		DTSLException lastNoPowerEx = null;
		
		for (IDevice device: getSubDevices()){
			try {
				action.do_it(device);
				return;
			}
			catch (NativeException ex) {
				// 84: device has no power, try the next one
				if (ex.getRDDIErrorCode() == 84) {
					lastNoPowerEx = ex;
				}
				else {
					throw ex;
				}
			}
		}
		// Reached when no device completed the action; the no-power error from the last device
		// tried is rethrown.
		throw lastNoPowerEx;
	}
	
	@Override
	public void stopCores() throws DTSLException {
		doWithFirstPoweredUpCore(new DeviceAction() {

			@Override
			public void do_it(IDevice device) throws DTSLException {
				device.stop();
			}
			
		});
	}

	@Override
	public int setSWBreak(long page, long addr, int flags) throws DTSLException {
		// Bits 0-1 of flags pick the security bit and bits 5-7 pick the mode bits. For example,
		// flags 0x41 gives 0x20000 and then 0x2C, so input is 0x2002C. Security values 0 and 2
		// fall to the default 0x40000, and mode values without a case add nothing.
		int input = 0;
		
		// security state selection
		switch (flags & 3) 
		{
		case 1:
			input |= 0x20000;
			break;
		case 3:
			input |= 0x80000;
			break;
		default:
			input |= 0x40000;
			break;
		}
		
		// mode selection
		switch (flags & 0xE0) 
		{
		case 0x20:
			input |= 0x800;
			input |= 	0x20;
			break;
		case 0x40:
			input |= 0xC;
			input |= 0x20;
			break;
		case 0x80:
			input |= 0xC;
			input |= 0x10;
			break;
		case 0xC0:
			input |= 0x400;
			input |= 0xC;
			input |= 0x10;
			break;
		}
		
		
		return setHWBreak(RDDI_HWBRK_TYPE.RDDI_HWBRK_EXEC, 
				RDDI_HWBRK_ATYPE.RDDI_HWBRK_ASINGLE, 
				page, 
				addr, 
				0, 
				0, 
				0, 
				RDDI_HWBRK_DTYPE.RDDI_HWBRK_DNONE, 
				0, 
				0, 
				input, 
				0, 
				0);
	}

	@Override
	public void clearSWBreak(int id) throws DTSLException {
		clearHWBreak(id);
	}

	@Override
	public void asyncStopCores() {
		//Not implemented
		return;
	}
	
	/**
	 * Lets doWithFirstPoweredUpCore try one operation on successive sub-devices and catch the
	 * native error each attempt raises.
	 */
	private interface DeviceAction {
		public void do_it(IDevice device) throws DTSLException;
	}

}
