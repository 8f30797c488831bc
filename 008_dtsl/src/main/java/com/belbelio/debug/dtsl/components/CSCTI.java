package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.RDDI_CAP_ID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provides common functionality for the Coresight Cross Trigger Interface
 * (CSCTI). This may be used to trigger behavior in a processor or to start and
 * stop trace capture devices. Users of this class may access the Programmer's
 * Model directly at the register level, or they may use this class's behavioral
 * model, which automatically assembles register values from input or output
 * events.
 */
public class CSCTI extends ConnectableDevice {

	/**
	 * Programmer's Model for the CTI
	 */
	public enum CTIRegisters {
		/** CTICONTROL Programmers model */
		CTICONTROL(0x000),
		/** CTIINEN0 Programmers model */
		CTIINEN0(ctiTrigger(0)),
		/** CTIINEN1 Programmers model */
		CTIINEN1(ctiTrigger(1)),
		/** CTIINEN2 Programmers model */
		CTIINEN2(ctiTrigger(2)),
		/** CTIINEN3 Programmers model */
		CTIINEN3(ctiTrigger(3)),
		/** CTIINEN4 Programmers model */
		CTIINEN4(ctiTrigger(4)),
		/** CTIINEN5 Programmers model */
		CTIINEN5(ctiTrigger(5)),
		/** CTIINEN6 Programmers model */
		CTIINEN6(ctiTrigger(6)),
		/** CTIINEN7 Programmers model */
		CTIINEN7(ctiTrigger(7)),
		/** CTIOUTEN0 Programmers model */
		CTIOUTEN0(ctiChannel(0)),
		/** CTIOUTEN1 Programmers model */
		CTIOUTEN1(ctiChannel(1)),
		/** CTIOUTEN2 Programmers model */
		CTIOUTEN2(ctiChannel(2)),
		/** CTIOUTEN3 Programmers model */
		CTIOUTEN3(ctiChannel(3)),
		/** CTIOUTEN4 Programmers model */
		CTIOUTEN4(ctiChannel(4)),
		/** CTIOUTEN5 Programmers model */
		CTIOUTEN5(ctiChannel(5)),
		/** CTIOUTEN6 Programmers model */
		CTIOUTEN6(ctiChannel(6)),
		/** CTIOUTEN7 Programmers model */
		CTIOUTEN7(ctiChannel(7)),
		/** CTIGATE Programmers model */
		CTIGATE(0x050);
		
	    private int id;
	
	    CTIRegisters(int id) {
	        this.id = id;
	    }
	
	    /**
	     * OR gives the same result as addition only because n stays below 8 and the low three bits
	     * of 0x008 and 0x028 are zero. ctiTrigger(3) gives 0x00B and ctiChannel(7) gives 0x02F.
	     */
	    private static int ctiTrigger(int n)    { return 0x008 | n; }
	    private static int ctiChannel(int n)    { return 0x028 | n; }
	
	    public String getName() { return toString(); }
	    public int getID()      { return id; } 
	}
	
	private static Log   s_log = LogFactory.getLog(CSCTI.class);

	static final int TRIGGERS = 8;			// Number of triggers the CTI supports
	static final int CHANNELS = 4;			// Number of channels the CTI supports
	static final int ALL_CHANNELS_MASK = 0xf;		// OR of all channels to enable all CTIGATE channels
	private boolean  m_origEnabled = false;
	private boolean  m_enabled = true;
	private int 	 m_configuredInputs;
	private int      m_configuredOutputs;
	private int      m_activeInputs[]  = new int[TRIGGERS]; 
	private int      m_activeOutputs[] = new int[TRIGGERS];
	private int      m_availableChannels = CHANNELS;
	private int      m_availableTriggers = TRIGGERS;
	
	private int      m_origChannelGate;
	private int      m_channelGate   = ALL_CHANNELS_MASK;
	private boolean  m_supportsSynchExec = false;
	private int		 m_synchStartChannel = SYNCH_START_DISABLED;
	private boolean  m_saved_cti_state;
	
	/**
	 * Synchronised Start Trigger disable value to pass to {@link #setExecutionStartChannel(int)}
	 */
	public static final int SYNCH_START_DISABLED = -1;
	
	/**
	 * Constructor
	 * 
	 * @param configuration
	 * @param deviceNo
	 * @param name
	 * @throws DTSLException
	 */
	public CSCTI(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		this(configuration, deviceNo, name, true);
	}

	/**
	 * Constructor
	 * 
	 * @param configuration
	 * @param deviceNo
	 * @param name
	 * @param clearRegisters allows to not clear the CTI registers
	 * @throws DTSLException
	 */
	public CSCTI(IConfiguration configuration, int deviceNo, String name, boolean clearRegisters) throws DTSLException {
		super(configuration, deviceNo, name);
		
		initialize(clearRegisters);
	}
	
	/**
	 * Constructor
	 * 
	 * @param configuration
	 * @param deviceNo
	 * @param name
	 * @param mprtDevice the master port proxy device
	 * @param baseaddress the base address in the master port
	 * @throws DTSLException
	 */
	public CSCTI(IConfiguration configuration, int deviceNo, String name, ConnectableDevice mprtDevice, long baseaddress) throws DTSLException {
		this(configuration, deviceNo, name, true, mprtDevice, baseaddress);
	}
	
	/**
	 * Constructor
	 * 
	 * @param configuration
	 * @param deviceNo
	 * @param name
	 * @param clearRegisters allows to not clear the CTI registers
	 * @param mprtDevice the master port proxy device
	 * @param baseaddress the base address in the master port
	 * @throws DTSLException
	 */
	public CSCTI(IConfiguration configuration, int deviceNo, String name, boolean clearRegisters, ConnectableDevice mprtDevice, long baseaddress) throws DTSLException {
		super(configuration, deviceNo, name, mprtDevice, baseaddress);
		
		initialize(clearRegisters);
	}
	
	private void initialize(boolean clearRegisters) throws DTSLException {
		setRegisterAccessWrapper( new SysControlRegisterWrapper(getRegisterAccessWrapper(), new SysControlRegisterWrapper.PowerDownRecovery() {

			@Override
			public void tryToRecoverFromPowerDown() throws DTSLException {
				//configure the CTI again now we are out of power down
				if(!m_saved_cti_state) {
					saveCTIState();
					m_saved_cti_state = true;
				}
				// The whole register model is rewritten each time recovery runs.
				configureCTI();
			}
			
		}));
		
		
		// Initialise configuration data
		for (int i = 0; i < TRIGGERS; i++) {
			m_configuredInputs = 0;
			m_configuredOutputs = 0;
		}
		
		if(clearRegisters)
		{
			// Every trigger is marked as configured, so the first configureCTI writes 0 to every
			// enable register. With clearRegisters false, only registers later touched by the
			// event methods are written.
			disableAllInputs();
			disableAllOutputs();
			setChannelGate(ALL_CHANNELS_MASK);
		}
	}

	/**
	 * @return <code>true</code> if the CTI is enabled, <code>false</code> if it is disabled.
	 */
	public boolean isEnabled() {
		return m_enabled;
	}

	/**
	 * @param enabled if <code>true</code> the CTI will be enabled when connected,
	 * if <code>false</code> it will be disabled on connect.
	 */
	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}
	
	/**
	 * Disables all input triggers
	 */
	public void disableAllInputs() {
		// This uses m_availableTriggers, which is 8 until readCTICaps narrows it after connect.
		for (int i = 0; i < m_availableTriggers; i++) {
			m_activeInputs[i] = 0;
			m_configuredInputs |= 1 << i;
		}
	}
	
	/**
	 * Disables all output triggers
	 */
	public void disableAllOutputs() {
		for (int i = 0; i < m_availableTriggers; i++) {
			m_activeOutputs[i] = 0;
			m_configuredOutputs |= 1 << i;
		}
	}
	
	private void validateEventParams(int trigger, int channel) throws DTSLException
	{
		// The limits come from DEVID after connect; before that they are 8 triggers and 4
		// channels.
		if((trigger < 0) || trigger >= m_availableTriggers)
			throw new DTSLException(Messages.INVALID_CTITRIGGER.format(trigger));

		if((channel < 0) || channel >= m_availableChannels)
			throw new DTSLException(Messages.INVALID_CTICHANNEL.format(channel));
	}
	
	/**
	 * Enables an input event
	 * 
	 * @param trigger Input trigger number
	 * @param channel Channel number
	 * @throws DTSLException  if the channel or trigger number is not in the supported list
	 */
	public void enableInputEvent(int trigger, int channel) throws DTSLException {
		validateEventParams(trigger, channel);
		// enableInputEvent(2, 1) ORs 0x2 into m_activeInputs[2] and sets bit 2 (0x4) in
		// m_configuredInputs.
		m_activeInputs[trigger] |= 1 << channel;
		m_configuredInputs |= 1 << trigger;
	}

	/**
	 * Disables an input event
	 * 
	 * @param trigger Input trigger number
	 * @param channel Channel number
	 * @throws DTSLException  if the channel or trigger number is not in the supported list
	 */
	public void disableInputEvent(int trigger, int channel) throws DTSLException {
		validateEventParams(trigger, channel);
		// Disabling still marks the trigger as configured, so the cleared value is written rather
		// than skipped.
		m_activeInputs[trigger] &= ~(1 << channel);
		m_configuredInputs |= 1 << trigger;
	}

	/**
	 * Enables an output event
	 * 
	 * @param trigger Output trigger number
	 * @param channel Channel number
	 * @throws DTSLException  if the channel or trigger number is not in the supported list
	 */
	public void enableOutputEvent(int trigger, int channel) throws DTSLException {
		validateEventParams(trigger, channel);
		m_activeOutputs[trigger] |= 1 << channel;
		m_configuredOutputs |= 1 << trigger;
	}

	/**
	 * Disables an output event
	 * 
	 * @param trigger Output trigger number
	 * @param channel Channel number
	 * @throws DTSLException  if the channel or trigger number is not in the supported list
	 */
	public void disableOutputEvent(int trigger, int channel) throws DTSLException {
		validateEventParams(trigger, channel);
		m_activeOutputs[trigger] &= ~(1 << channel);
		m_configuredOutputs |= 1 << trigger;
	}
	
	/**
	 * Get the CTIGATE channel gate value i.e the current bitmask of the channels
	 * that will be passed through.
	 * 
	 * @return the CTIGATE channel gate
	 */
	public int getChannelGate() {
		return m_channelGate;
	}
	
	/**
	 * Sets the CTIGATE Channel gate.
	 * 
	 * It allows filter devices to enable and prevent the passing through of events
	 * on specific channels.
	 * 
	 * @param channelGate the bitfield indicating which channels are open or closed.
	 * 
	 * @throws DTSLException
	 */
	public void setChannelGate(int channelGate) throws DTSLException {
		m_channelGate = channelGate;
		// The gate is written at once when connected; otherwise it is stored and applied by
		// configureCTI. Bit n opens channel n, so 0x5 opens channels 0 and 2.
		if (isConnected()) {
			writeRegister(CTIRegisters.CTIGATE.getID(), m_channelGate);
		}
	}
	
	/**
	 * Indicates whether the CTI supports synchronised start triggering (SST),
	 * required by Synchronised Execution.
	 * 
	 * @return <code>true</code> if the CTI supports Synchronised Execution.
	 */
	public boolean supportsSynchExec() {
		return m_supportsSynchExec;
	}

	/**
	 * Configures the CTI to use the specified trigger input channel as the source
	 * of Synchronised Start Trigger (SST) during Synchronised Execution. If the CTI
	 * is connected the device is configured immediately. By default this value is
	 * unset and SST is not enabled.
	 * 
	 * @param channel a trigger input number, or {@link #SYNCH_START_DISABLED} to
	 * disable SST
	 * 
	 * @throws DTSLException if configuring the device fails
	 */
	public void setExecutionStartChannel(int channel) throws DTSLException {
		// The channel is not range checked here.
		m_synchStartChannel = channel;
		if (isConnected()) {
			configureCTIDevice();
		}
	}
	
	/**
	 * Get the trigger input of the CTI which is the source of Synchronised Start
	 * Trigger (SST) during Synchronised Execution, or {@link #SYNCH_START_DISABLED}
	 * if SST is not used.
	 * 
	 * @return the Synchronised Start trigger input, or {@link #SYNCH_START_DISABLED}
	 */
	public int getExecutionStartChannel() {
		return m_synchStartChannel;
	}
	
	/**
	 * Checks the capabilities of the target or the RDDI-DEBUG device driving the
	 * CTI, to look for support of Synchronised Execution, and records the result.
	 */
	private void checkSynchExecCapabilities() {
		if (usingProxy()) {
			// CTI is connected via an MPRT device, so assume that
			// synch-execution is supported
			m_supportsSynchExec = true;
			return;
		}

		// This is reset before probing, so a failed capability query leaves SST unsupported with
		// only a warning logged.
		m_supportsSynchExec = false;
		try {
			// Only index 0 of the device capabilities and index 8 of the execution capabilities
			// are read below.
			int [] devCapData = new int [3];
			int [] synCapData = new int [9];
			int [] capDataUsed = new int[1];
			
			getCapabilities(RDDI_CAP_ID.RDDI_CAP_DEV, devCapData, capDataUsed);
			getCapabilities(RDDI_CAP_ID.RDDI_CAP_EXE, synCapData, capDataUsed);
			
			// check whether the core or debug interface supports synchronising start triggers
			if (((devCapData[0] & 0x4) != 0) ||           // Synchronised start triggering between devices
				((synCapData[8] & 0xf) == 1)) {			   // Synchronised execution control
				m_supportsSynchExec = true;
			}
		} catch (DTSLException e) {
			s_log.warn(Messages.FAILED_TO_GET_CTICAPABILITIES.format(getName()), e);
		}
	}
	
	private void saveCTIState() throws DTSLException {
		//Note that if this fails this function throws, the connect will be aborted
		try {
			int data[] = new int[2];
			int addresses[] = new int[2];
			
			addresses[0] = CTIRegisters.CTICONTROL.getID();
			addresses[1] = CTIRegisters.CTIGATE.getID();
			
			regReadList(addresses, data);
			// Only bit 0 of CTICONTROL is kept, while the whole CTIGATE value is saved for restore
			// at disconnect.
			m_origEnabled = (data[0] & 1) == 1;
			m_origChannelGate = data[1];
		}
		catch (DTSLException e) {
			throw new DTSLException(
           Messages.REGISTER_READ_FAILED.format(getName(), "CTICONTROL"), e);
		}
	}
	
	// Write CTI register model to hardware
	private void configureCTI() throws DTSLException {
		try {
			RegisterWriteSequence seq = new RegisterWriteSequence();
		
			// The CTI is disabled first, so the enables and gate are rewritten while it is off.
			// The final write of 1 turns it on only after the full configuration is in place. When
			// m_enabled is false the CTI is left disabled.
			seq.add(CTIRegisters.CTICONTROL.getID(), 0);
	
			if (m_enabled) {
				for (int i = 0; i < m_availableTriggers; i++) {
					// Only triggers marked as configured are written, so enable registers this
					// class never touched keep their hardware values. Triggers at or above
					// m_availableTriggers are never written.
					if ((m_configuredInputs & 1 << i) != 0) {
						// CTIINEN0.getID() + i depends on the eight CTIINEN registers sitting at
						// consecutive addresses, and likewise for CTIOUTEN below.
						seq.add(CTIRegisters.CTIINEN0.getID() + i, m_activeInputs[i]);
					}
				}
				
				for (int i = 0; i < m_availableTriggers; i++) {
					if ((m_configuredOutputs & 1 << i) != 0) {
						seq.add(CTIRegisters.CTIOUTEN0.getID() + i, m_activeOutputs[i]);
					}
				}
				
				seq.add(CTIRegisters.CTIGATE.getID(), m_channelGate);
				
				seq.add(CTIRegisters.CTICONTROL.getID(), 1);
			}

			writeRegisterSequence(seq);
		}
		catch(DTSLException e)
		{
			throw new DTSLException(Messages.CTI_CONFIGURATION_FAILED.format(getName()),e);
		}
	}

	private void deconfigureCTI() throws DTSLException {
		
		// Without a saved state there are no original CTICONTROL and CTIGATE values to restore, so
		// nothing is written.
		if(!m_saved_cti_state) {
			//If you haven't saved the CTI state you aren't allowed to change the CTI settings.
			return;
		}
		
		try {
			RegisterWriteSequence seq = new RegisterWriteSequence();
			
			// disable, and disable all configured input and output events
			seq.add(CTIRegisters.CTICONTROL.getID(), 0);

			// Only configured triggers are zeroed; the others keep whatever the hardware held.
			for (int i = 0; i < m_availableTriggers; i++) {
				if ((m_configuredInputs & 1 << i) != 0) {
					seq.add(CTIRegisters.CTIINEN0.getID() + i, 0);
				}
			}

			for (int i = 0; i < m_availableTriggers; i++) {
				if ((m_configuredOutputs & 1 << i) != 0) {
					seq.add(CTIRegisters.CTIOUTEN0.getID() + i, 0);
				}
			}
		
			// restore CTIGATE
			seq.add(CTIRegisters.CTIGATE.getID(), m_origChannelGate);
		
			// restore CTICONTROL
			if (m_origEnabled) {
				seq.add(CTIRegisters.CTICONTROL.getID(), 1);
			}

			writeRegisterSequence(seq);
		}
		catch(DTSLException e)
		{
			throw new DTSLException(Messages.CTI_CONFIGURATION_FAILED.format(getName()),e);
		}
	}
	
	// Configure CTI device (applies whether or not CTI has master port)
	private void configureCTIDevice() throws DTSLException {
		// This returns without error when RDDI is not connected; connectRDDI calls it again once
		// it is.
		if (!isRDDIConnected()) {
			return;
		}
		
		if (m_supportsSynchExec) {
			// enable synchronisation start triggering.
			// channel SYNCH_START_DISABLED (-1) will disable it
			if (m_synchStartChannel == SYNCH_START_DISABLED) {
				setConfig("SYNCH_START_ENABLE", "0");
			}
			else {
				setConfig("SYNCH_START_ENABLE", "1");
				setConfig("SYNCH_START_CHANNEL", Integer.toString(m_synchStartChannel));
			}
		}
	}
	
	@Override
	public void postConnect() throws DTSLException {
		// This must run before the configureCTIDevice call below, which writes nothing unless SST
		// support was found.
		checkSynchExecCapabilities();
		
		try {
		    if(!m_saved_cti_state) {
				saveCTIState();
				m_saved_cti_state = true;
		    }
			// DEVID is read after the state is saved and before configureCTI, so the write loops
			// cover only the triggers the hardware reports.
			readCTICaps();
			configureCTI();
		}
		catch (DTSLException e) {
		    if (!SysControlRegisterWrapper.isPowerDownException(e)) {
		    	//a power down exception is tolerated so that the CTI device
		    	//below is still configured
				throw e;
		    }
		}
		
		configureCTIDevice();
	}

	// Limit the available channels and triggers to those reported by DEVID
	void readCTICaps() throws DTSLException {
		int devID = readRegister(CSCTIRegisters.DEVID);
		// Channels come from DEVID bits 16-20 and triggers from bits 8-12, each capped at the
		// array sizes. DEVID 0x00040800 gives 4 channels and 8 triggers. A field of 0 leaves no
		// trigger or channel usable.
		m_availableChannels = Math.min(((devID >> 16) & 0x1f), CHANNELS);
		m_availableTriggers = Math.min(((devID >> 8) & 0x1f), TRIGGERS);
	}
	
	@Override
	public void preDisconnect() throws DTSLException {
		deconfigureCTI();
	}

	/**
	 * Commit the configuration of the CTI to the hardware
	 * 
	 * @throws DTSLException
	 */
	public void commitConfig() throws DTSLException
	{
		configureCTI();
	}

	public Map<String, String> getMetadata(){
		return Collections.emptyMap(); //empty map, CTI registers are only read back
		//when a snapshot is taken.
	}

	public List<RegisterValue> getRegistersForCurrentConfiguration() {
		List<RegisterValue> regs = new ArrayList<RegisterValue>();
		
		// Every enumerated register is read; one that fails to read is left out, so the list may
		// be shorter or empty.
		for( CTIRegisters register : CTIRegisters.values() ) {
			try {
				int registerValue = readRegister(register.getID());
				regs.add( new RegisterValue( register.getName(),register.getID(), 32, new int[] { registerValue } ) );
			} catch (DTSLException e) {
				// Unable to read the register, so it is left out of the list
			}
		}
		return regs;
	}
	
	@Override
	protected void connectRDDI() throws DTSLException {
		super.connectRDDI();
		
		configureCTIDevice();
	}
	
}
