/*
 * Extends the ETMv3.4 trace source with VMID (virtualization) tracing, timestamping and a
 * powered-down guard. The two enable flags come from a control register value in
 * configureFromRegisterValues or from the setters. detectFeatures checks them against the
 * configuration code extension bits, and the mask and bit-value overrides write them back into the
 * control register. Outside snapshot mode, postConnect reads the power-down status and records it,
 * and writeRegisterSequence refuses writes while that record says powered down. Static helpers
 * build the timestamping and data trace options, whose callbacks call this class's setters on a
 * supplied context object.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.configurations.options.BooleanOption;
import com.belbelio.debug.dtsl.configurations.options.IOption;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.rddi.RDDIException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.python.core.PyObject;

/**
 * Component handling the more complex aspects of ETMv3.5 configuration and features. 
 */
public class ETMv3_5TraceSource extends ETMv3_4TraceSource 
{	
    // Cached config register values
    boolean 	m_VirtualizationEnabled;
    /**
     * These cached flags can be set by the setters before connection without any hardware check,
     * so detectFeatures must recheck them.
     */
    boolean 	m_TimestampingEnabled;
    
	// Track if the component is powered down.
	private	boolean	 m_poweredDown = false;	
    
    /**
     * Only forwards to the ETMv3.4 constructor; no ETMv3.5 state is read here, so both flags start
     * false.
     */
    public ETMv3_5TraceSource(IConfiguration configuration, int deviceNo, int streamID, String name) throws DTSLException
    {
        super(configuration, deviceNo, streamID, name);
    }   
    	
    /**
     * Fail if tracing will not work because the component is powered down.
     */
    @Override
    public void postConnect() throws DTSLException
    {
    	// In snapshot mode the power status is not read, so m_poweredDown keeps its last value
    	// (false on a new instance) and the base postConnect still runs.
    	if(!getSnapshotMode())
    	{
	        // ETMSR : Status
	        int     val = readRegister(ETMRegisters.ETMPDSR);
	        
	        // Only bit 0 of ETMPDSR is tested; for example a read of 0x00000002 masks to 0, so the
	        // unit counts as powered down.
	        if((val & 0x00000001) != 1)
	        {
	        	// Set the powered down flag and throw an exception.
	        	m_poweredDown = true;
	            // The flag is set before throwing so that later writeRegisterSequence calls also
	            // fail; the throw also skips the base postConnect.
	            throw new DTSLException(Messages.COMPONENT_POWERED_DOWN.format(), new RDDIException(84, ""));
	        }
	        else
	        {
	        	// Clear the powered down flag.
	        	m_poweredDown = false;
	        }
    	}
    	
    	super.postConnect();
    }    
    
    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.ETMv3_4TraceSource#configureFromRegisterValues(int)
     */
    @Override
    protected void configureFromRegisterValues(int etmcrVal) throws DTSLException
    {
        // The base class decodes its own fields first, then the two ETMv3.5 bits are taken from
        // the same register value.
        super.configureFromRegisterValues(etmcrVal);                
        
        // EXTEND: contains values for virtualization and timestamping
        m_VirtualizationEnabled = (etmcrVal & ETMRegisters.ETMCR_VMID_TRACE_ENABLE) != 0;   
        m_TimestampingEnabled   = (etmcrVal & ETMRegisters.ETMCR_TIMESTAMP_ENABLE) != 0;
         
    }   

    @Override
    public void detectFeatures() throws DTSLException
    {
    	// The two checks below run after the base detection and test the hardware bits in
    	// m_ConfigCodeExtension.
    	super.detectFeatures();
    	
    	// A flag enabled while disconnected, when the setter skipped its check, is rejected here
    	// if the hardware lacks the feature.
    	if(m_VirtualizationEnabled && !hasVirtualization())
    	{
    		throw new DTSLException(Messages.VIRTUALIZATION_EXTENSIONS_NOT_SUPPORTED.format(getName()));
    	}
        if(m_TimestampingEnabled && !hasTimestamping())
        {
            throw new DTSLException(Messages.TIMESTAMPING_NOT_SUPPORTED.format(getName()));
        }
    }
    
    
    @Override
    protected int getControlRegValueMask()
    {
        // Adding both bits to the mask marks them as bits this class controls; the matching values
        // come from getControlRegBitValues.
        return (super.getControlRegValueMask() |
                ETMRegisters.ETMCR_VMID_TRACE_ENABLE |
                ETMRegisters.ETMCR_TIMESTAMP_ENABLE );
    }

    @Override
    protected int getControlRegBitValues()
    {
        int     cregVal = super.getControlRegBitValues();
        // Each flag that is set ORs in its bit; a cleared flag adds 0, so within the mask that bit
        // is written as 0.
        cregVal |= m_VirtualizationEnabled ? ETMRegisters.ETMCR_VMID_TRACE_ENABLE : 0;
        cregVal |= m_TimestampingEnabled ? ETMRegisters.ETMCR_TIMESTAMP_ENABLE : 0;
                
        return cregVal;
    }

    
    @Override
    public boolean hasVirtualization()
    {
    	// True exactly when the virtualization bit is set in the cached configuration code
    	// extension value.
    	if((m_ConfigCodeExtension & ETMRegisters.ETMCCER_VIRTUALIZATION) != 0)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    
    @Override
    public void setVirtualizationEnabled(boolean enable) throws DTSLException
    {
    	// While disconnected the hardware check is deferred to detectFeatures; disabling is
    	// accepted in every state.
    	if(isConnected() && enable && !hasVirtualization())
    	{
    		throw new DTSLException(Messages.VIRTUALIZATION_EXTENSIONS_NOT_SUPPORTED.format(getName()));
    	}
    	
    	m_VirtualizationEnabled = enable;
    }

    
    @Override
    public boolean virtualizationEnabled()
    {
    	return m_VirtualizationEnabled;
    }
    
    
    @Override
    public boolean hasTimestamping()
    {
    	if((m_ConfigCodeExtension & ETMRegisters.ETMCCER_TIMESTAMPING) != 0)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    
    @Override
    public IARMCoreTraceSource.TimestampEncoding getTimestampEncoding()
    {
        // A set encoding bit selects binary timestamps; a clear bit means Gray-coded timestamps.
        if((m_ConfigCodeExtension & ETMRegisters.ETMCCER_TIMESTAMP_ENCODING) != 0)        
        {
            return IARMCoreTraceSource.TimestampEncoding.BINARY;
        }
        else
        {
            return IARMCoreTraceSource.TimestampEncoding.GRAY;
        }        
    }

    
    @Override
    public IARMCoreTraceSource.TimestampSize getTimestampSize()
    {
        // A set size bit means 64-bit timestamps; a clear bit means 48-bit.
        if((m_ConfigCodeExtension & ETMRegisters.ETMCCER_TIMESTAMP_SIZE) != 0)        
        {
            return IARMCoreTraceSource.TimestampSize.BITS_64;
        }
        else
        {
            return IARMCoreTraceSource.TimestampSize.BITS_48;
        }
    }
    
    
    @Override
    public void setTimestampingEnabled(boolean enable) throws DTSLException
    {
    	if(isConnected() && enable && !hasTimestamping())
    	{
    		throw new DTSLException(Messages.TIMESTAMPING_NOT_SUPPORTED.format(getName()));
    	}
    	
        // The flag is stored before the counter call, so it stays changed even if that call
        // throws. The counter is set up on every enable call and released on every disable call,
        // even when the state does not change.
        m_TimestampingEnabled = enable;           
        if(enable)
        {
            // setup TimestampCounter (before timestamping starts)
            setupTimestampCounter(); 
        }
        else
        {
            // release TimestampCounter (after timestamping stopped)
            releaseTimestampCounter();
        }
    }
    
    
    @Override
    public boolean timestampingEnabled()
    {
    	return m_TimestampingEnabled;
    }

    
    @Override
    public boolean hasReducedFunctionCounter()
    {
    	// True exactly when the reduced function counter bit is set in the cached configuration
    	// code extension value.
    	if((m_ConfigCodeExtension & ETMRegisters.ETMCCER_REDUCED_FUNCTION_COUNTER) != 0)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }   
    
    
    public static IOption timestampingOption(PyObject contextProvider) throws Exception
    {
        // The last constructor argument is the on-by-default flag, so timestamping starts off.
        BooleanOption ts = new BooleanOption("timestamping",                                            //$NON-NLS-1$
                                              Messages.TIMESTAMPING_NAME.getLocalisedValue(),
                                              Messages.TIMESTAMPING_DESC.getLocalisedValue(),
                                              null,
                                              true,
                                              false);
        // The setter is named by a string, so renaming setTimestampingEnabled would not be caught
        // at compile time; it is called on the object that the context provider supplies.
        ts.setCallback(ETMv3_5TraceSource.class, "setTimestampingEnabled");
        ts.setCallbackContextProvider(contextProvider);
        
        return ts;
    }
    
    /**
     * Standard data trace options for an ETMv3/PTMv1/3 trace source.
     * 
     * @param contextProvider
     *            : This is the context object on which the ETM setTrace... methods will be called. The
     *            option may be passed to the constructor of the Configuration-derived class so that it can include this option 
     *            twice (e.g. to trace both CPU0 and CPU1 of a DebugAndTrace-derived class.) 
     * @return the data trace option with its address, value and data-only child options
     * @throws Exception
     */
    public static IOption dataOption(PyObject contextProvider) throws Exception
    {    
        BooleanOption addr = new BooleanOption("address",                                        //$NON-NLS-1$                                                
                                              Messages.DATA_TRACE_ADDRESS_OPTION_NAME.getLocalisedValue(),
                                              Messages.DATA_TRACE_ADDRESS_OPTION_DESC.getLocalisedValue(),
                                              null,
                                              true,
                                              true);
        addr.setCallback(ETMv3_5TraceSource.class, "setDataAddressTraceEnabled");
        addr.setCallbackContextProvider(contextProvider);
        
        BooleanOption   value = new BooleanOption("value",                                      		//$NON-NLS-1$                                                
                                              Messages.DATA_TRACE_VALUE_OPTION_NAME.getLocalisedValue(),
                                              Messages.DATA_TRACE_VALUE_OPTION_DESC.getLocalisedValue(),
                                              null,
                                              true,
                                              true);
        value.setCallback(ETMv3_5TraceSource.class, "setDataValueTraceEnabled");                                                    
        value.setCallbackContextProvider(contextProvider);
        
        BooleanOption   dataOnly = new BooleanOption("dataOnly",                          				//$NON-NLS-1$                                                     
                                              Messages.DATA_ONLY_TRACE_OPTION_NAME.getLocalisedValue(),
                                              Messages.DATA_ONLY_TRACE_OPTION_DESC.getLocalisedValue(),
                                              null,
                                              true,
                                              false);
        dataOnly.setCallback(ETMv3_5TraceSource.class, "setDataOnly");                                      
        dataOnly.setCallbackContextProvider(contextProvider);
        
        // The address, value and dataOnly options become children of the "data" option. Address
        // and value default on, while dataOnly and the parent default off.
        List<IOption>   childOpts = new ArrayList<IOption>();
        childOpts.add(addr);
        childOpts.add(value);
        childOpts.add(dataOnly);
        
        BooleanOption   data = new BooleanOption("data",                                  			   //$NON-NLS-1$
                                          Messages.DATA_TRACE_OPTION_NAME.getLocalisedValue(),
                                          Messages.DATA_TRACE_OPTION_DESC.getLocalisedValue(),
                                          childOpts,
                                          true,
                                          false /* onByDefault */);
        data.setCallback(ETMv3_5TraceSource.class, "setDataTraceEnabled");
        data.setCallbackContextProvider(contextProvider);
        
        return data;   
    }
    
    
    @Override
    public Map<String, Integer> getRegisterIDs()
    {
        // The read-only view stops callers from changing the shared static register table.
        return Collections.unmodifiableMap(ETM35_REGS);
    }
    
    /**
     * The double-brace form builds an anonymous HashMap subclass when the class is initialised.
     * ETM34_REGS is copied first, so the ETMv3.5 entries overwrite any duplicate names; the
     * superclass's static fields are initialised before this class's.
     */
    static final Map<String, Integer> ETM35_REGS = new HashMap<String, Integer>()
    {{
        // ETMv3.4
        putAll(ETM34_REGS);        
        // additional ETM registers of ETMv3.5
        put("ETMTSEVR",126); put("ETMAUXCR",127); put("ETMIDR2",130);
    }};
    
    @Override
    public void writeRegisterSequence(IDevice.IRegisterWriteSequence seq) throws DTSLException
    {
    	// m_poweredDown is set only by postConnect, so writes are refused only after a status read
    	// found the unit powered down.
    	if(!m_poweredDown)
    	{
    		super.writeRegisterSequence(seq);
    	}
    	else
    	{
        	// Throws the same error and RDDI code as postConnect, so callers see one failure form
        	// for a powered-down unit.
        	throw new DTSLException(Messages.COMPONENT_POWERED_DOWN.format(), new RDDIException(84, ""));
    	}
    }
}
