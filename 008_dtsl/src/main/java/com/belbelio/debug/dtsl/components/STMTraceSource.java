package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.interfaces.ISTMTraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.dtsl.snapshot.RegisterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DTSL class for STM (System Trace Macrocell).
 *
 */
public class STMTraceSource extends ConnectableTraceSource implements ISTMTraceSource
{
    /**
     * Keyed by bank number. A second call for the same bank replaces its flags. HashMap iteration
     * order is unspecified, so banks are not written in any fixed order.
     */
    private Map<Integer,Integer> m_HardwareEventEnable = new HashMap<Integer, Integer>();
    private Map<Integer,Integer> m_HardwareEventTriggerEnable = new HashMap<Integer, Integer>();

    private boolean m_STMEnable = false;
    private int     m_TimestampPrescaler = 0;
    private boolean m_EnableSynchronisation = true;
    private boolean m_EnableTimestamps = true;
    private int     m_TimestampFrequency = 25000000;
    private int     m_SyncCount = 512;
    private int     m_HWEventTracingControlBlockBase = 0;
    private int     m_HardwareEventExternalMuxControl = 0;
    private boolean m_HWEventUpdatePending = false;
    private int     m_StimulusPortSelect = 0;
    private int     m_StimulusPortControl = 0;
    private int     m_StimulusPortEnable = 0;
    private int     m_StimulusPortTriggerEnable = 0;
    private int     m_StimulusPortMasterSelect = 0;
    private int     m_StimulusPortMasterControl = 0;
    /**
     * Setters only record values and set this flag. Nothing reaches the device until
     * SyncSTMControlRegisters runs outside snapshot mode while this is set.
     */
    private boolean m_RegisterCacheDirty = false;
    private boolean m_StimulusPortUpdatePending = false;

    /**
     * Encapsulation of STM features.
     * This is discovered during connect
     */
    public class Features
    {
        public Features( Features other )
        {
            // Field-by-field copy, so changes to the copy never reach the cached features.
            NumHardwareEvents = other.NumHardwareEvents;
            HardwareEventExtMuxSize = other.HardwareEventExtMuxSize;
            SynchPacketSupport = other.SynchPacketSupport;
            SynchPacketControl = other.SynchPacketControl;
            SynchCountControl = other.SynchCountControl;
            TimestampSupport = other.TimestampSupport;
            TSPrescaleSupport = other.TSPrescaleSupport;
            StimulusPortSupport = other.StimulusPortSupport;
            StimulusPortTriggerSupport = other.StimulusPortTriggerSupport;
            NumStimulusPorts = other.NumStimulusPorts;
        }
        public Features()
        {

        }
        public int     NumHardwareEvents           = 0;
        public int     HardwareEventExtMuxSize     = 0;
        public boolean SynchPacketSupport          = false;
        public boolean SynchPacketControl          = false;
        public boolean SynchCountControl           = false;
        public boolean TimestampSupport            = false;
        public boolean TSPrescaleSupport           = false;
        public boolean StimulusPortSupport         = true;
        public boolean StimulusPortTriggerSupport  = false;
        public int     NumStimulusPorts            = 0;
    };

    ///
    /// Feature map empty until initialised during connection
    ///
    private Features    m_STMFeatures = new Features();

    /**
     * Constructor
     *
     * @param configuration
     *            Associated configuration
     * @param deviceNo
     *            Associated device ID
     * @param streamID
     *            ATID
     * @throws DTSLException
     *             If the device component details could not be found
     */
    public STMTraceSource( IConfiguration configuration,
                           int deviceNo,
                           int streamID,
                           String dutLabel ) throws DTSLException
    {
        // Only this constructor queues the default hardware event and stimulus port settings,
        // through their setters and pending flags.
        super( configuration, deviceNo, streamID, dutLabel, ITraceSource.TraceSourceEncodingType.STM, Messages.STM_DISPLAY_NAME.format().getLocalisedValue() );

        ///
        /// Enable all hardware events in bank 0 and all stimulus ports,
        /// with no hardware event triggers.
        ///
        setEnableHWEvents(0, 0xffffffff);
        setEnableHWEventTriggers(0, 0);
        setStimulusPortEnable(0xffffffff);
    }

    /**
     * Constructor
     *
     * @param configuration
     *            Associated configuration
     * @param deviceNo
     *            Associated device ID
     * @param streamID
     *            ATID
     * @throws DTSLException
     *             If the device component details could not be found
     */
    public STMTraceSource( IConfiguration configuration,
                           int deviceNo,
                           int streamID,
                           String dutLabel,
                           boolean SYNCEn,
                           boolean TSSEn ) throws DTSLException
    {
        // This constructor leaves hardware event and stimulus port values at zero and their
        // pending flags false. Those registers are not written at the next sync unless a setter is
        // called first.
        super( configuration, deviceNo, streamID, dutLabel, ITraceSource.TraceSourceEncodingType.STM, Messages.STM_DISPLAY_NAME.format().getLocalisedValue() );
        setEnableSYNC( SYNCEn );
        setEnableTimestamps( TSSEn );

        ///
        /// Ensure the configuration is written at the next sync
        ///
        m_RegisterCacheDirty = true;
    }


    @Override
    public void postConnect() throws DTSLException
    {
        super.postConnect();

        if(getSnapshotMode()) {
            //Restore the ATID from STMTCSR
            int crVal = readRegister(STMRegisters.STMTCSR);
            // The ATID is bits 22:16 of STMTCSR, so 0x00120001 gives stream ID 0x12.
            int atbID = (crVal & STMRegisters.STMTCSR_TRACEID_MASK) >> STMRegisters.STMTCSR_TRACEID_SHIFT;
            setStreamID(atbID);
        } else {
            //
            // Determine features
            //
            getImplementationFeatures();

            //
            // QUIESCE STM for safety
            //
            setSTMEnable(false);
            // Features must be read first, because the sync uses them. setSTMEnable has set the
            // dirty flag, so this always writes STMTCSR with bit 0 cleared.
            SyncSTMControlRegisters();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.debug.dtsl.interfaces.IControllableTrace#traceStart()
     */
    @Override
    public void traceStart( ITraceCapture traceCapture ) throws DTSLException
    {
        //
        // Enable locally
        //
        setSTMEnable(true);

        //
        // Look for any changes
        //
        SyncSTMControlRegisters();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.debug.dtsl.interfaces.IControllableTrace#traceStop()
     */
    @Override
    public void traceStop( ITraceCapture traceCapture) throws DTSLException
    {
        //
        // Disable locally
        //
        setSTMEnable(false);

        //
        // Write the disabled state to the device
        //
        SyncSTMControlRegisters();
    }

    
    /**
     * @return A copy of the features discovered during connection
     */
    public Features getSTMFeatures()
    {
        // Returns a copy, so callers cannot alter the features the sync logic relies on.
        return new Features(m_STMFeatures);
    }

    public void setEnableSYNC(boolean state)
    {
        m_EnableSynchronisation = state;
        m_RegisterCacheDirty    = true;
    }

    public void setSyncCount( int count )
    {
        m_SyncCount = count;
        m_RegisterCacheDirty = true;
    }

    public void setEnableTimestamps( boolean enable )
    {
        m_EnableTimestamps   = enable;
        m_RegisterCacheDirty = true;
    }

    public void setTSFrequency(int value)
    {
        m_TimestampFrequency = value;
        m_RegisterCacheDirty = true;
    }

    public void setTSPrescaler(int value)
    {
        m_TimestampPrescaler = value;
        m_RegisterCacheDirty = true;
    }

    public void setEnableHWEvents(int bank, int flags)
    {
        m_HardwareEventEnable.put(bank,flags);
        m_RegisterCacheDirty = true;
        m_HWEventUpdatePending = true;
    }

    /**
     * Enable trigger selection bits
     *
     * Hardware events with set trigger bits will enable an ETMv4 TRCEVENTCTL1R.EVENT_0 when the event occurs. This event can be
     * used to trigger the ETMv4 functionality if it is configured appropriately. Therefore, if the ITM/DWT and ETMv4 are programmed so that
     * the ETMv4 is programmed so that TRCEVENTCTL1R.EVENT_0 provides ETMv4 trigger, the event can provide the following
     * functionality:
     *  - start or stop trace on an event.
     */
    public void setEnableHWEventTriggers(int bank, int flags)
    {
        m_HardwareEventTriggerEnable.put(bank, flags);
        m_RegisterCacheDirty = true;
        m_HWEventUpdatePending = true;
    }

    public void setHWEventExternalMuxControl( int value )
    {
        m_HardwareEventExternalMuxControl = value;
        m_RegisterCacheDirty = true;
        m_HWEventUpdatePending = true;
    }

    public void setStimulusPortEnable(int flags)
    {
        m_StimulusPortEnable = flags;
        m_RegisterCacheDirty = true;
        m_StimulusPortUpdatePending = true;
    }

    public void setStimulusPortTriggerEnable(int flags)
    {
        m_StimulusPortTriggerEnable = flags;
        m_RegisterCacheDirty = true;
        m_StimulusPortUpdatePending = true;
    }

    public void setStimulusPortSelect(int portsel, int portctrl)
    {
        m_StimulusPortSelect = portsel;
        m_StimulusPortControl = portctrl;
        m_RegisterCacheDirty = true;
        m_StimulusPortUpdatePending = true;
    }

    public void setStimulusPortMasterSelect(int masterselect, int masterctrl)
    {
        m_StimulusPortMasterSelect = masterselect;
        m_StimulusPortMasterControl = masterctrl;
        m_RegisterCacheDirty = true;
        m_StimulusPortUpdatePending = true;
    }

    public void setControlReg(boolean traceEnabled) throws DTSLException
    {
        setSTMEnable(traceEnabled);
        SyncSTMControlRegisters();
    }

    private void setSTMEnable(boolean state)
    {
        m_STMEnable = state;
        m_RegisterCacheDirty = true;
    }

    /**
     * Identify the hardware event control block if present
     *
     * @return base
     */
    private int getHWEventControlBase()
    {
        // Probes four ID blocks, stepping back 0x40 per block. Class registers are at 0x37f,
        // 0x33f, 0x2ff and 0x2bf. The first block whose class is 1 wins.
        for(int i= 0; i < 4; ++ i)
        {
            try
            {
                int block_class = readRegister(STMRegisters.STMIDBLK0_ID - (i * 0x100)/4) & STMRegisters.STMIDBLK_ID_CLASS_MASK;
                if(block_class == 0x01)
                {
                    // Matching block bases are 0x340, 0x300, 0x2c0 and 0x280.
                    return STMRegisters.STMIDBLK0 - (i * 0x100)/4;
                }
                else
                {
                    continue;
                }
            }
            catch(DTSLException ignored){}
        }

        // 0 means no hardware event block. Callers treat a zero base as "absent".
        return 0;
    }

    /**
     * Determine build options, and hence available features
     */
    private void getImplementationFeatures()
    {
        // If no block is found, or the read below fails, NumHardwareEvents and
        // HardwareEventExtMuxSize stay 0.
        if((m_HWEventTracingControlBlockBase = getHWEventControlBase())!=0)
        {
            try
            {
                int HWFreatures = readRegister( m_HWEventTracingControlBlockBase + STMRegisters.STMHW_Features1);
                // Bits 23:15 give the event count. A field of 0x40 gives 64 events, that is 2
                // banks of 32.
                m_STMFeatures.NumHardwareEvents         = (HWFreatures & STMRegisters.STMHW_Features1_NUMHE_MASK) >> STMRegisters.STMHW_Features1_NUMHE_SHIFT;
                m_STMFeatures.HardwareEventExtMuxSize   = (HWFreatures & STMRegisters.STMHW_Features1_HEEXTMUXSIZE_MASK) >> STMRegisters.STMHW_Features1_HEEXTMUXSIZE_SHIFT;
                // The field is stored as a power of two. A field of 3 gives 8, and a field of 0
                // still gives 1, so the size is nonzero whenever this read succeeded.
                m_STMFeatures.HardwareEventExtMuxSize   = (1 << m_STMFeatures.HardwareEventExtMuxSize );
            }
            catch(DTSLException ignored){}
        }

        // Each read has its own try. A failed read leaves that group of features at its default,
        // and StimulusPortSupport defaults to true.
        try
        {
            int stmFEAT1 = readRegister(STMRegisters.STMFEAT1R);
            // Each field is compared against one value, so any other value, reserved ones
            // included, counts as support. Bits 21:20 equal to 3 give both sync support and sync
            // control.
            m_STMFeatures.SynchPacketSupport          = ((stmFEAT1 & STMRegisters.STMFEAT1R_SYNCEN_MASK) >> STMRegisters.STMFEAT1R_SYNCEN_SHIFT) != 0x1;
            m_STMFeatures.SynchPacketControl          = ((stmFEAT1 & STMRegisters.STMFEAT1R_SYNCEN_MASK) >> STMRegisters.STMFEAT1R_SYNCEN_SHIFT) == 0x3;
            m_STMFeatures.SynchCountControl           = ((stmFEAT1 & STMRegisters.STMFEAT1R_SYNC_MASK) >> STMRegisters.STMFEAT1R_SYNC_SHIFT) != 0x1;
            m_STMFeatures.TimestampSupport            = ((stmFEAT1 & STMRegisters.STMFEAT1R_TS_MASK) >> STMRegisters.STMFEAT1R_TS_SHIFT) != 0x2;
            m_STMFeatures.TSPrescaleSupport           = ((stmFEAT1 & STMRegisters.STMFEAT1R_TSPRESCALE_MASK) >> STMRegisters.STMFEAT1R_TSPRESCALE_SHIFT) != 0x1;
        }
        catch(DTSLException ignored){}

        try
        {
            int stmFEAT2 = readRegister(STMRegisters.STMFEAT2R);
            m_STMFeatures.StimulusPortTriggerSupport  = (stmFEAT2 & STMRegisters.STMFEAT2R_SPTER_MASK) != 0x1;
        }
        catch(DTSLException ignored){}

        try
        {
            // Only the low 17 bits are kept, so the count is at most 0x1ffff.
            m_STMFeatures.NumStimulusPorts = readRegister(STMRegisters.STMDEVID) & STMRegisters.STMDEVID_NUMSP_MASK;
        }
        catch(DTSLException ignored){}
    }

    /**
     * SyncEngine / cache flush method
     * call on trace start
     */
    private void SyncSTMControlRegisters() throws DTSLException
    {
        // In snapshot mode nothing is written and the dirty flag stays set.
        if ( m_RegisterCacheDirty &&
              ! getSnapshotMode() )
        {
            int crVal = readRegister( STMRegisters.STMTCSR );

            //
            // Disable STM
            //
            crVal &= ~STMRegisters.STMTCSR_EN;
            // The enable bit is cleared on the device before any reprogramming. When tracing is
            // disabled, this is the only write made.
            writeRegister(STMRegisters.STMTCSR,crVal);

            //
            // only program if enabled
            //
            if (m_STMEnable)
            {
                // Writes are batched. Hardware event and stimulus port registers go first, so
                // STMTCSR sets the enable bit only after they are in place.
                Device.RegisterWriteSequence writeSequence = new Device.RegisterWriteSequence();
                updateHardwareEventControl(writeSequence);
                updateStimulusPortControl(writeSequence);

                //
                // Optional components
                //
                if ( m_STMFeatures.SynchCountControl )
                {
                    // Sync count is masked to 12 bits, so 0x1200 is written as 0x200.
                    writeSequence.add( STMRegisters.STMSYNCR, ( m_SyncCount & STMRegisters.STMSYNCR_COUNT_MASK ) );
                }

                if ( m_STMFeatures.TimestampSupport )
                {
                    // Frequency is written unchanged. It defaults to 25000000.
                    writeSequence.add( STMRegisters.STMTSFREQR, m_TimestampFrequency ) ;
                }

                //
                // STMTCSR always written last
                //
                updateSTMCtrl(crVal, writeSequence);

                // The update methods have already cleared their pending flags. If this write
                // throws, the dirty flag stays set, but those registers are not queued again on
                // the next sync.
                writeRegisterSequence(writeSequence);
            }

            //
            // Now clear modify flag
            //
            m_RegisterCacheDirty = false;
        }
    }

    private void updateSTMCtrl(int crVal, IDevice.IRegisterWriteSequence seq) throws DTSLException
    {
        //
        // Timestamp prescaler
        //
        if ( m_STMFeatures.TSPrescaleSupport )
        {
            // Prescaler goes in bits 9:8. A value of 3 sets 0x300, and any higher bits are
            // dropped.
            crVal &= ~ STMRegisters.STMTCSR_TSPRESCALE_MASK;
            crVal |= ( m_TimestampPrescaler << STMRegisters.STMTCSR_TSPRESCALE_SHIFT) & STMRegisters.STMTCSR_TSPRESCALE_MASK;
        }

        //
        // Clear ATID and replace; placed in trace package label
        //
        crVal &= ~ STMRegisters.STMTCSR_TRACEID_MASK;
        // Stream ID is limited to 7 bits, so ID 0x12 becomes 0x120000.
        crVal |= (getStreamID() << STMRegisters.STMTCSR_TRACEID_SHIFT)& STMRegisters.STMTCSR_TRACEID_MASK;

        //
        // Clear bits 1-3, then set bit 3
        //
        crVal &= ~ 0xe;
        // Bits 1 and 2 are cleared here, so timestamps (0x2) and sync (0x4) end up set only when
        // both the option and the feature allow them.
        crVal |= STMRegisters.STMTCSR_HWTEN;

        //
        // Timestamp and Sync
        //

        if (m_EnableSynchronisation &&
            m_STMFeatures.SynchPacketSupport )
        {
            crVal |= STMRegisters.STMTCSR_SYNCEN;
        }

        if (m_EnableTimestamps &&
            m_STMFeatures.TimestampSupport )
        {
            crVal |= STMRegisters.STMTCSR_TSEN;
        }

        //
        // Enable STM
        //
        crVal |= STMRegisters.STMTCSR_EN;

        // The enable bit is written in the same write as the configuration bits.
        seq.add( STMRegisters.STMTCSR, crVal);
    }

    private void updateStimulusPortControl(IDevice.IRegisterWriteSequence seq) throws DTSLException
    {
        if ( m_StimulusPortUpdatePending )
        {
            // Cleared as the values are queued, so unchanged ports are not rewritten on later
            // syncs.
            m_StimulusPortUpdatePending = false;

            seq.add( STMRegisters.STMSPER, m_StimulusPortEnable );

            seq.add( STMRegisters.STMSPTER, m_StimulusPortTriggerEnable );

            // Port select occupies bits 31:20 and control bits 1:0. portsel 5 with portctrl 1
            // gives 0x00500001.
            int stmSPSCR = ((m_StimulusPortSelect << STMRegisters.STMSPSCR_PORTSEL_SHIFT) & STMRegisters.STMSPSCR_PORTSEL_MASK) |
                           ((m_StimulusPortControl << STMRegisters.STMSPSCR_PORTCTRL_SHIFT) & STMRegisters.STMSPSCR_PORTCTRL_MASK);
            seq.add( STMRegisters.STMSPSCR, stmSPSCR);

            // Master select occupies bits 31:15 and control bit 0 only.
            int stmSPMSCR = ((m_StimulusPortMasterSelect << STMRegisters.STMSPSCR_MASTSEL_SHIFT)  & STMRegisters.STMSPSCR_MASTSEL_MASK) |
                            ((m_StimulusPortMasterControl << STMRegisters.STMSPSCR_MASTCTRL_SHIFT) & STMRegisters.STMSPSCR_MASTCTRL_MASK);
            seq.add( STMRegisters.STMSPMSCR, stmSPMSCR);
        }
    }

    private void updateHardwareEventControl(IDevice.IRegisterWriteSequence seq) throws DTSLException
    {
        // With no hardware event block the pending flag is left set, and nothing is queued.
        if ( m_HWEventTracingControlBlockBase != 0 &&
           m_HWEventUpdatePending )
        {
            m_HWEventUpdatePending = false;

            // 64 events give 2 banks. With 32 or fewer events no bank select is ever written, so
            // every entry goes to the same register and the last one iterated wins.
            int num_banks = m_STMFeatures.NumHardwareEvents / 32;

            //Write key STMHEERn registers to enable hardware events
            for (Map.Entry<Integer, Integer> entry : m_HardwareEventEnable.entrySet())
            {
                int bank= entry.getKey();
                int events = entry.getValue();

                // An entry whose bank is at or beyond num_banks is written without a bank select,
                // so it lands in whichever bank was last selected.
                if(num_banks > 1 && bank < num_banks)
                {
                    //Set bank
                    seq.add( m_HWEventTracingControlBlockBase + STMRegisters.STMHW_BankSelect, bank);
                }

                //Set hardware events to be traced
                seq.add( m_HWEventTracingControlBlockBase + STMRegisters.STMHW_EventEnable, events);
            }

            //Write key STMHETERn registers to enable triggering on hardware events
            for (Map.Entry<Integer, Integer> entry : m_HardwareEventTriggerEnable.entrySet())
            {
                int bank= entry.getKey();
                int trigger = entry.getValue();

                if(num_banks > 1 && bank < num_banks)
                {
                    //Set bank
                    seq.add( m_HWEventTracingControlBlockBase + STMRegisters.STMHW_BankSelect, bank);
                }

                //Set hardware trigger events to be traced
                seq.add( m_HWEventTracingControlBlockBase + STMRegisters.STMHW_TriggerEnable, trigger);
            }

            //
            // External mux
            //
            if ( m_STMFeatures.HardwareEventExtMuxSize != 0 )
            {
                // Skipped only when the hardware event features register was never read
                // successfully.
                seq.add( m_HWEventTracingControlBlockBase + STMRegisters.STMHW_ExtMuxControl, m_HardwareEventExternalMuxControl );
            }

            //
            // Global enable
            //
            seq.add( m_HWEventTracingControlBlockBase + STMRegisters.STMHW_MainControl,1 );
        }
    }

    /**
     * Get a list of registers required to recreate the current configuration for this device
     * Typically the list of non-zero RDDI_ACCESSOR's required to write the details into a remote server
     *
     * @return List containing a register value for each one that must be set to re-configure the device.
     */
    @Override
    public List<RegisterValue> getRegistersForCurrentConfiguration()
    {
        //Current configuration contains every possible register so just return all of them
        return getRegistersForSnapshot();
    }

    /**
     * Get a list of registers required for a snapshot
     *
     * @return List containing a register value for each one that must be set to re-configure the device.
     */
    @Override
    public List<RegisterValue> getRegistersForSnapshot()
    {
        //List of all the relevant registers
        List<RegisterValue> regs = new ArrayList<>();

        //Global registers
        addRegisterFromTarget(regs,"STMSPER",STMRegisters.STMSPER);
        // Values are read live from the target, not taken from the cached settings. Unreadable
        // registers are left out of the list.
        addRegisterFromTarget(regs,"STMSPTER",STMRegisters.STMSPTER);
        addRegisterFromTarget(regs,"STMPRIVMASKR",STMRegisters.STMPRIVMASKR);
        addRegisterFromTarget(regs,"STMSPSCR",STMRegisters.STMSPSCR);
        addRegisterFromTarget(regs,"STMSPMSCR",STMRegisters.STMSPMSCR);
        addRegisterFromTarget(regs,"STMSPOVERRIDER",STMRegisters.STMSPOVERRIDER);
        addRegisterFromTarget(regs,"STMSPMOVERRIDER",STMRegisters.STMSPMOVERRIDER);
        addRegisterFromTarget(regs,"STMSPTRIGCSR",STMRegisters.STMSPTRIGCSR);
        addRegisterFromTarget(regs,"STMTCSR",STMRegisters.STMTCSR);
        addRegisterFromTarget(regs,"STMTSFREQR",STMRegisters.STMTSFREQR);
        addRegisterFromTarget(regs,"STMSYNCR",STMRegisters.STMSYNCR);
        addRegisterFromTarget(regs,"STMAUXCR",STMRegisters.STMAUXCR);

        //ID Blocks
        for(int i = 0; i < 4; ++i)
        {
            // Uses the same four-block addressing as getHWEventControlBase. Blocks of any class
            // other than 1 or 2 add nothing.
            addIDBlock(regs, i);
        }
        return regs;
    }

    void addIDBlock(List<RegisterValue> regs, int blockIndex)
    {
        int blockOffset = STMRegisters.STMIDBLK0 - (blockIndex * 0x100)/4;
        // The suffix is the block index, not a count of matching blocks.
        String regSuffix = Integer.toString(blockIndex);

        try
        {
            //Read class register
            int idReg = readRegister(STMRegisters.STMIDBLK0_ID - (blockIndex * 0x100)/4);
            int classID = idReg & STMRegisters.STMIDBLK_ID_CLASS_MASK;

            //Add register based on class
            switch (classID)
            {
                case 0x01:
                    addHardwareEventClassRegisters(regs,regSuffix,blockOffset);
                    break;

                case 0x02:
                    addDMAClassRegisters(regs,regSuffix,blockOffset);
                    break;
            }
        }
        catch(DTSLException e)
        {
            //Just ignore it
        }
    }

    void addHardwareEventClassRegisters(List<RegisterValue> regs, String regSuffix, int baseRegister)
    {
        addRegisterFromTarget(regs,"STMHEER"+regSuffix,baseRegister + STMRegisters.STMHW_EventEnable);
        addRegisterFromTarget(regs,"STMHETER"+regSuffix,baseRegister + STMRegisters.STMHW_TriggerEnable);
        addRegisterFromTarget(regs,"STMHEBSR"+regSuffix,baseRegister + STMRegisters.STMHW_BankSelect);
        addRegisterFromTarget(regs,"STMHEMCR"+regSuffix,baseRegister + STMRegisters.STMHW_MainControl);
        addRegisterFromTarget(regs,"STMHEEXTMUXR"+regSuffix,baseRegister + STMRegisters.STMHW_ExtMuxControl);
    }

    void addDMAClassRegisters(List<RegisterValue> regs, String regSuffix, int baseRegister)
    {
        addRegisterFromTarget(regs,"STMDMACTLR"+regSuffix,baseRegister + STMRegisters.STMDMA_Control);
    }

    void addRegisterFromTarget(List<RegisterValue> regs, String name, int id)
    {
        try
        {
            int regVal = readRegister(id);
            // Every entry is recorded as 32 bits wide.
            regs.add(new RegisterValue(name,id, 32, new int[]{regVal}));
        }
        catch(DTSLException ignored)
        {
            //Ignore it
        }
    }
}
