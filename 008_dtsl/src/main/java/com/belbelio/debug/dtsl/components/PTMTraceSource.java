package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.options.BooleanOption;
import com.belbelio.debug.dtsl.configurations.options.IOption;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.IPTMTraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.rddi.RDDIException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.python.core.PyObject;

/**
 * Trace source for the Program Flow Trace (PFT) protocol implemented using a PTM.
 * <p>
 * provides an ITraceSource object for the PTM, and is the source of trace data for the
 * IDecode objects  
 */
public class PTMTraceSource extends ARMCoreTraceSourceBase implements IPTMTraceSource
{
	/* Control register settings held on the host */
	private boolean m_ReturnStackEnabled;
    /**
     * These host-side copies are written to the control register through getControlRegBitValues
     * and reloaded from it by configureFromRegisterValues.
     */
    private boolean m_VirtualizationEnabled;
    private boolean m_TimestampingEnabled;
    
    /**
     * This holds register 122 (ETMCCER in PTM_REGS). Every has* feature test below reads its bits,
     * so it stays 0 and reports no features until readReadOnlyRegs runs.
     */
    private int m_ConfigCodeExtension;
    
    /* True if the component is powered down and cannot be accessed */
	private boolean m_poweredDown = false;
	 
    /**
	 * Constructs a PTMTraceSource from the given configuration object.
	 * 
	 * @param configuration the parent configuration for this trace source.
	 * @param deviceNo the index of the parent device.
	 * @param streamID the ID of this trace source.
	 * @param name the name for this trace source.
	 * @throws DTSLException if an error occurs during construction of the PTM trace source.
	 */
    public PTMTraceSource(IConfiguration configuration, int deviceNo, int streamID, String name) throws DTSLException
    {
        super(configuration, deviceNo, streamID, name, ITraceSource.TraceSourceEncodingType.PFT, Messages.PFT_DISPLAY_NAME.format().getLocalisedValue());

        // These are defaults only. configureFromRegisterValues replaces them with the values read
        // from the control register.
        m_ReturnStackEnabled     = true;
        m_VirtualizationEnabled  = false;
        m_TimestampingEnabled    = false;
    }
    

   /**
    * Check if the component is powered up, and only then clear the OS lock
    * and complete the connection.
    * @throws DTSLException if the component is powered down
    */
    @Override
    public void postConnect() throws DTSLException
    {
    	// Snapshot mode skips the power check and the OS lock, and goes straight to the base
    	// connection steps.
    	if (!getSnapshotMode())
		{
			/* read power control register */
			int val = readRegister(PTMRegisters.ETMPDSR);
			
			/* if powered down then throw an exception that can be ignored if required */
			if ((val & 0x1) != 0x1)
			{
				// The flag is set before throwing so that writeRegisterSequence refuses writes
				// from then on. The base postConnect is not run in this case.
				m_poweredDown = true;
				throw (new DTSLException(Messages.COMPONENT_POWERED_DOWN.format(),
				    		new RDDIException(84, "")));
			}

			/* Clear this flag once powered up again */
			m_poweredDown = false;
			// The OS lock is cleared only once power is confirmed, and before the base connection
			// steps run.
			clearOSLock();
		}
        
        super.postConnect();
    }
    
    /**
     * Clear the OS lock if required
     * @throws DTSLException 
     */
    public void clearOSLock() throws DTSLException
    {
        // Writes only when bit 0 or bit 3 is set together with bit 1. For example, 0x3 triggers
        // the write, while 0x2 alone does not.
        int oslsr = readRegister(PTMRegisters.ETMOSLSR);
        if ((oslsr & 0x9) != 0 && (oslsr & 0x2) != 0) {
            // Unlock register access if register access is enabled but locked
            writeRegister(PTMRegisters.ETMOSLAR, 0x1);
        }
    }

    @Override
    void readReadOnlyRegs() throws DTSLException {
        super.readReadOnlyRegs();
        // The ID and configuration extension registers are read once here. The version getters and
        // feature checks use these cached values.
        m_IDReg                = readRegister(PTMRegisters.ETMIDR);
        m_ConfigCodeExtension  = readRegister(PTMRegisters.ETMCCER);
    }
    
    @Override
    protected void configureFromRegisterValues(int etmcrVal) throws DTSLException
    {
        super.configureFromRegisterValues(etmcrVal);
        // Bit 29 is the return stack, bit 30 virtualization and bit 28 timestamping. These are the
        // same bits getControlRegBitValues sets, so a read followed by a write keeps the settings.
        m_ReturnStackEnabled     = ( etmcrVal & PTMRegisters.ETMCR_RETURN_STACK_ENABLE ) != 0x0;
        m_VirtualizationEnabled  = ( etmcrVal & PTMRegisters.ETMCR_VMID_TRACE_ENABLE ) != 0x0;
        m_TimestampingEnabled    = ( etmcrVal & PTMRegisters.ETMCR_TIMESTAMP_ENABLE) != 0x0;
        
        // reads the PFT trace stream configuration
    	setStreamID(readRegister(PTMRegisters.ETMTRACEIDR));
    }

	/**
	 * This rejects control register settings that ask for virtualization or timestamping the
	 * hardware does not report in ETMCCER.
	 */
	@Override
    public void detectFeatures() throws DTSLException
	{
        super.detectFeatures();
        // if config says virt & ts enabled then check hardware can also support it.
        if (m_VirtualizationEnabled && !hasVirtualization()) {
            throw new DTSLException(Messages.VIRTUALIZATION_EXTENSIONS_NOT_SUPPORTED.format(getName()));
        }
        if (m_TimestampingEnabled && !hasTimestamping()) {
            throw new DTSLException(Messages.TIMESTAMPING_NOT_SUPPORTED.format(getName()));
        }
    }

    @Override
    public int getMajorVersion() {
        // Major version = bits 11:8 minus 2, minor version = bits 7:4. For example, an ID of 0x330
        // gives 1 and 3.
        return ((m_IDReg & PTMRegisters.ETMIDR_MAJOR_VERSION_MASK) >> PTMRegisters.ETMIDR_MAJOR_VERSION_SHIFT) - 2;
    }

    @Override
    public int getMinorVersion() {
        return ((m_IDReg & PTMRegisters.ETMIDR_MINOR_VERSION_MASK) >> PTMRegisters.ETMIDR_MINOR_VERSION_SHIFT);
    }

    @Override
    protected int getControlRegValueMask() {
        // Keep this mask in step with getControlRegBitValues: every bit set there must be covered
        // here.
        return super.getControlRegValueMask() | PTMRegisters.ETMCR_CONTEXT_ID_MASK | PTMRegisters.ETMCR_TIMESTAMP_ENABLE |
                                                PTMRegisters.ETMCR_VMID_TRACE_ENABLE | PTMRegisters.ETMCR_RETURN_STACK_ENABLE;
    }

    @Override
	protected int getControlRegBitValues() {
        int cregVal = super.getControlRegBitValues();
        
        cregVal |=    m_VirtualizationEnabled  ? PTMRegisters.ETMCR_VMID_TRACE_ENABLE      : 0;
        cregVal |=    m_TimestampingEnabled    ? PTMRegisters.ETMCR_TIMESTAMP_ENABLE          : 0;
        cregVal |=    m_ReturnStackEnabled     ? PTMRegisters.ETMCR_RETURN_STACK_ENABLE          : 0;
        cregVal |=    mapContextIDSize(getContextIDSize());
        
        return cregVal;
    }

    @Override
    public boolean hasVirtualization()
    {
        // Bit 26 of ETMCCER. The other feature tests use bit 22 for timestamping, bit 28 for
        // binary timestamps, bit 29 for 64-bit timestamps, bit 27 for the reduced function counter
        // and bit 24 for DMB/DSB waypoints.
        if ((m_ConfigCodeExtension & PTMRegisters.ETMCCER_VIRTUALIZATION) != 0x0) {
            return true;
        }
        return false;
    }
    
    @Override
    public void setVirtualizationEnabled(boolean enable) throws DTSLException   {
        /* And is only valid if hw has virtualization */
        if (isConnected() && enable && !hasVirtualization()) {
            throw new DTSLException(Messages.VIRTUALIZATION_EXTENSIONS_NOT_SUPPORTED.format(getName()));
        }
        m_VirtualizationEnabled = enable;
    }

    @Override
    public boolean virtualizationEnabled() {
        return m_VirtualizationEnabled;
    }
    
    @Override
    public boolean hasTimestamping() {
        // check config extension reg
        if ((m_ConfigCodeExtension & PTMRegisters.ETMCCER_TIMESTAMPING) != 0x0) {
            return true;
        }
        return false;
    }

    @Override
    public IARMCoreTraceSource.TimestampEncoding getTimestampEncoding() {
        if ((m_ConfigCodeExtension & PTMRegisters.ETMCCER_TIMESTAMP_ENCODING) != 0x0) {
            return IARMCoreTraceSource.TimestampEncoding.BINARY;
        }
        return IARMCoreTraceSource.TimestampEncoding.GRAY;
    }

    @Override
    public IARMCoreTraceSource.TimestampSize getTimestampSize() {
        if ((m_ConfigCodeExtension & PTMRegisters.ETMCCER_TIMESTAMP_SIZE) != 0x0){
            return IARMCoreTraceSource.TimestampSize.BITS_64;
        }
        return IARMCoreTraceSource.TimestampSize.BITS_48;
    }

    @Override
    public void setTimestampingEnabled(boolean enable) throws DTSLException  {
        /* And is only valid if hw supports it */
        if (isConnected() && enable && !hasTimestamping()) {
            throw new DTSLException(Messages.TIMESTAMPING_NOT_SUPPORTED.format(getName()));
        }
        m_TimestampingEnabled = enable;
        // The shared timestamp counter is set up or released on every call, including when the
        // value is unchanged.
        if (enable) {
        	setupTimestampCounter();
        } else {
        	releaseTimestampCounter();
        }
    }

    @Override
    public boolean timestampingEnabled() {
        return m_TimestampingEnabled;
    }
    
    /**
     * There is no hardware check; the setting is written with the next control register setup.
     */
    public void setReturnStackEnabled(boolean enable) {
        m_ReturnStackEnabled = enable;
    }
    
    public boolean returnStackEnabled() {
        return m_ReturnStackEnabled;
    }
    
    @Override
    public boolean hasReducedFunctionCounter()
    {
        if ((m_ConfigCodeExtension & PTMRegisters.ETMCCER_REDUCED_FUNCTION_COUNTER) != 0x0) {
            return true;
        }
        return false;
    }
    
    @Override
    protected void setupRegisterValues(Device.RegisterWriteSequence etmConfig) throws DTSLException
    {
        // write PFT config
        etmConfig.add(PTMRegisters.ETMTRACEIDR, getStreamID()); 
        
        super.setupRegisterValues(etmConfig);
    }
   
    public static IOption timestampingOption(PyObject contextProvider) throws Exception
    {
    	 BooleanOption ts = new BooleanOption("timestamping",
                 Messages.TIMESTAMPING_NAME.getLocalisedValue(),
                 Messages.TIMESTAMPING_DESC.getLocalisedValue(), null, true, false);
         // The callback is bound by method name, so renaming setTimestampingEnabled breaks this
         // option.
         ts.setCallback(PTMTraceSource.class, "setTimestampingEnabled");
         ts.setCallbackContextProvider(contextProvider);
         return ts;
    }

	
	/**
	 * Returns information about the waypoint definition.
	 * 
	 * @return true if DMBs and DSBs are waypoints, otherwise false.
	 */
	public boolean dataBarriersAreWaypoints() {
		if ((m_ConfigCodeExtension & PTMRegisters.ETMCCER_DMB_AND_DSB_ARE_WAYPOINTS) != 0x0) {
            return true;
        }
        return false;
	}
	

	@Override
	void getRegisterValuesForDecode(Map<Integer, Integer> regValues) {
		super.getRegisterValuesForDecode(regValues);
		// The decoder needs ETMCCER to know the timestamp format and waypoint rules.
		regValues.put(PTMRegisters.ETMCCER, m_ConfigCodeExtension);
	}
    
	@Override
	public Map<String, Integer> getRegisterIDs() {
		return Collections.unmodifiableMap(PTM_REGS);
	}
    
	/**
	 * COMMON_REGS comes from the superclass, whose static setup runs before this one, so it is
	 * filled by the time it is copied here.
	 */
	static final Map<String, Integer> PTM_REGS = new HashMap<String, Integer>() {{
        putAll(COMMON_REGS);
        put("ETMCCER",       122);
        put("ETMTESSEICR",   124);
        put("ETMEIBCR",      125);
        put("ETMTSEVR",      126);
        put("ETMAUXCR",      127);
        put("ETMVMIDCVR",    PTMRegisters.ETMVMIDCVR);
    }};

     /**
      * Write register sequence to ETM.  Check if the ETM is powered down and throw specific exception
      * if required.
 	 * @throws DTSLException 
      */
     @Override
     public void writeRegisterSequence(IDevice.IRegisterWriteSequence seq) throws DTSLException 
     {
    	 /* if ETM powered down then register access will not work, inform user */
         if (!m_poweredDown) {
             super.writeRegisterSequence(seq);
         } else {
         	// The same error code 84 is used as in postConnect. Only a powered-up postConnect
         	// clears m_poweredDown and lets writes through again.
         	throw (new DTSLException(Messages.COMPONENT_POWERED_DOWN.format(),
         				new RDDIException(84, "")));
         }
     }    
}
