package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.List;

/**
 * This implementation of ITraceSource extends ITMTraceSource, for
 * ITM, and adds configuration of the stimulus port trace privileges.
 *  
 */
public class V7M_ITMTraceSource extends ITMTraceSource {
	private static Log s_log = LogFactory.getLog(V7M_ITMTraceSource.class);

	/*
	 *  Define trace privilege levels
	 */
	private boolean[] portPrivileges = new boolean[4] ;

	/**
	 * When this flag is set, getWriteRegisterSeq queues register 912 and then clears the flag.
	 * Every setPortPrivileges call sets it, even if the values are unchanged.
	 */
	private boolean portPrivilegesChanged = false;
	
	/**
	 * 
	 * @param configuration: The system configuration object
	 * @param deviceNo: The device number to which this component is assigned
	 * @param atbStreamID: The ATB stream ID that the trace source is connected to
	 * @param name: Name of the trace source
	 * @throws DTSLException
	 */
	public V7M_ITMTraceSource(IConfiguration configuration, int deviceNo, int atbStreamID, String name) throws DTSLException 
	{		
		super(configuration, deviceNo, atbStreamID, name);
		
		// By default no stimulus ports are privileged
		setPortPrivileges(false,  false,  false,  false);
	}
		
	/**
	 * The ITM settings pass straight to the base class, and the privileges are reset to none as in
	 * the other constructor.
	 */
	public V7M_ITMTraceSource(IConfiguration configuration, int deviceNo, int atbStreamID, String name, int TSPrescale, int DWTEn, int SYNCEn, int TSSEn, long channelMask) throws DTSLException 
	{			
		super(configuration, deviceNo, atbStreamID, name, TSPrescale, DWTEn, SYNCEn, TSSEn, channelMask);
		
		// By default no stimulus ports are privileged
		setPortPrivileges(false,  false,  false,  false);
	}
	
	public void postConnect() throws DTSLException 
	{
		// When the target has set up the device, the unlock and its check are skipped entirely.
		if (!getIsSetupByTarget()) {
			// Unlock the ITM module: write the access key to the lock access register
			writeRegister(ITMRegisters.ITM_LAR, 0xC5ACCE55);
			// A failed unlock only logs a warning, and the connection still continues into
			// super.postConnect().
			int lsrValue = readRegister(ITMRegisters.ITM_LSR);
			// Warn if the lock status bit is still set:
			if ((lsrValue & 2) != 0) {
				s_log.warn(Messages.FAILED_TO_LOCK_ITM.format("0x" + Integer.toString(lsrValue, 16).toUpperCase()));
			}
		}
		
		super.postConnect();
		
	}

	/**
	 * @category HelperMethod
	 * Set the privileges for the four sets of stimulus ports.<br/>
	 * <p>
	 * When a privileged port is written to, the privilege level in the Trace context ID is asserted causing a special trace source ID to be output in the TPIU or ETB formatter.<br/>
	 * This can be used by trace hardware or receiving tools for various purposes such as assigning ports to be written by privileged software.
	 * @param priv_7_0 - If true stimulus ports 0-7 are set as privileged.
	 * @param priv_15_8 - If true stimulus ports 8-15 are set as privileged.
	 * @param priv_23_16 - If true stimulus ports 16-23 are set as privileged.
	 * @param priv_31_24 - If true stimulus ports 24-31 are set as privileged.
	 */
	public void setPortPrivileges(boolean priv_7_0, boolean priv_15_8, boolean priv_23_16, boolean priv_31_24)
	{
		// Store new values
		portPrivileges[0] = priv_7_0;
		// Element i covers stimulus ports 8*i to 8*i+7.
		portPrivileges[1] = priv_15_8;
		portPrivileges[2] = priv_23_16;
		portPrivileges[3] = priv_31_24;
		
		// Flag any change
		portPrivilegesChanged = true;
	}
	
	protected int getPortPrivilegeRegValue() 
	{
		int regValue = 0;
		
		// Construct the register value to write
		if (portPrivileges[0]) regValue |= 1 << 0;
		// Bit n is set for group n. For example, privileging ports 8-15 and 24-31 only gives
		// 0b1010, which is 0xA.
		if (portPrivileges[1]) regValue |= 1 << 1;
		if (portPrivileges[2]) regValue |= 1 << 2;
		if (portPrivileges[3]) regValue |= 1 << 3;
		
		return regValue;
	}
	
	@Override
	/**
	 * @category HelperMethod
	 * <p>
	 * If the source is being switched to being no longer setup by target we must mark the config as dirty so writes will proceed 
	 * next time the source is started.
	 */
	public void setIsSetupByTarget(boolean state) {
		if (!state && getIsSetupByTarget()) {
			// If we were setup by target, and now we aren't, the port privileges
			// must be marked dirty so that they are written again.
			portPrivilegesChanged = true;
		}
		// Call through to the base class
		super.setIsSetupByTarget(state);
	}
	
	@Override
	protected void getWriteRegisterSeq(Device.RegisterWriteSequence seq) 
	{
		// add base registers :
		super.getWriteRegisterSeq(seq);
		
		if (portPrivilegesChanged) 
		{
			// Construct the register value to write
			int regValue = getPortPrivilegeRegValue();
			
			// Register 912 is the one labelled TPR in the register lists below. It is queued only
			// when the privileges are dirty.
			seq.add(ITMRegisters.TRACE_PRIVILEGE_REGISTER, regValue);

			// Ensure that settings are only written once
			portPrivilegesChanged = false;
		}
		
	}
	
	/**
	 * When the target has set up the device, TPR is read back. Otherwise it is derived from the
	 * stored settings without reading the target, even if those settings are not yet written.
	 */
	public List<RegisterValue> getRegistersForCurrentConfiguration() 
	{
		List<RegisterValue> regs = super.getRegistersForCurrentConfiguration();
		
		// now add the list of device specific registers
		if (getIsSetupByTarget())
			getRegisterValueFromTarget(regs, "TPR", ITMRegisters.TRACE_PRIVILEGE_REGISTER);
		else
			// Derive the value we last wrote from port privilege settings 
			regs.add(new RegisterValue(
					"TPR", 
					ITMRegisters.TRACE_PRIVILEGE_REGISTER, 
					32, 
					new int[]{getPortPrivilegeRegValue()}));
			
		return regs;
	}

	/**
	 * Unlike the current-configuration list, the snapshot always reads TPR from the target,
	 * whether or not the target set up the device.
	 */
	@Override
	public List<RegisterValue> getRegistersForSnapshot() 
	{
		List<RegisterValue> regs = super.getRegistersForSnapshot();
			        
		// now add the list of device specific registers			
		// Port privileges are read back from the target
		getRegisterValueFromTarget(regs, "TPR", ITMRegisters.TRACE_PRIVILEGE_REGISTER);
			
		return regs;
	}
}
