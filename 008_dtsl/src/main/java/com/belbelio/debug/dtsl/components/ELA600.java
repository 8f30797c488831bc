package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * Component for the embedded logic analyzer ELA600.
 */
public class ELA600 extends ELA500
{
    static private enum ELATraceType {
    	NONE, 
    	SRAM, 
    	ATB
    }
    private static final Log s_Log = LogFactory.getLog(ELA600.class);

    final static public int CTRL_TRACE_BUSY = 0x2 ;

    final static public int DEVID2 = 0x3f0 ;

    final static public int TRIGSTATE5 = 0x180 ;
    final static public int TRIGSTATE6 = 0x1c0 ;
    final static public int TRIGSTATE7 = 0x200 ;
    
    /**
     * Word-indexed base of each trigger state's register block, 0x40 apart and indexed by state
     * number. A state above 7, or getNumTriggerStates() above 8, runs past this array. TRIGSTATE5
     * to TRIGSTATE7 equal entries 5 to 7.
     */
    final static public int [] TRIGSTATE_BASE = {0x040,0x080,0x0c0,0x100,
                                                 0x140,0x180,0x1c0,0x200};

    /**
     * Offsets inside one trigger-state block, added to that state's TRIGSTATE_BASE entry.
     */
    final static public int COMPCTRL = 6;
    final static public int ALTCOMPCTRL = 7;
    final static public int TWBSEL = 10;

    /**
     * Register numbers here are word indices, and the byte offset is four times the value. So
     * ATBCTRL 3 is 0x0c and ITATBCTR0 0x3bd is 0xEF4, matching the method comments below.
     */
    final static public int ATBCTRL = 3;
    final static public int AUXCTRL = 0x5;
    final static public int CNTSEL = 0x6;
    final static public int ITATBCTR0 = 0x3bd;
    final static public int ITATBCTR1 = 0x3bc;
    final static public int ITATBDATA = 0x3bb;
    
    //generic trace type
    private ELATraceType mTraceType;
    
    public ELA600(IConfiguration config, int id, String name)
        throws DTSLException
    {
        super(config, id, name);
    }
    
    /**
     * If disabling, wait for trace to stop running.
     */
    @Override
    public void setEnable(boolean enable) throws DTSLException
    {    
    	checkConnected();
    	
    	int reg = 0x0; // control register
    	long val = readRegister(reg);
    	// Read-modify-write, so only bit 0, the enable, changes and the other control bits are
    	// kept.
    	writeRegister(reg, enable ? val | 0x1L : val & ~0x1L);
    	
    	if(!enable)
    	{
    		// The disabled state is recorded only after the busy bit clears or the wait gives up.
    		waitForELAReady();
    	}

    	markEnabled(enable);        
    }
    
    @Override
    public void postConnect() throws DTSLException
    {
    	super.postConnect();
		// mTraceType stays null until this runs. Until then every ATB-only setter throws and
		// isTraceConfiguration() is false.
		if(getTraceRAMSize()>0)
		{
			mTraceType = ELATraceType.SRAM;
		}	
		else
		{		
			// DEVID is read only when there is no trace RAM, so SRAM always wins over whatever
			// DEVID reports.
			int devId = readRegister(0x3f2); // DEVID
			
			// The trace field is bits 1:0 and the format field bits 5:4. Only trace 1 with format
			// 2 counts as ATB, for example DEVID 0x21, and any other value gives NONE.
			int trace = devId & 0x3;
			int format = (devId >> 4) & 0x3;
			
			if( trace == 0x1 && format == 0x2)
			{
				mTraceType = ELATraceType.ATB;
			}
			else
			{
				mTraceType = ELATraceType.NONE;
			}
		}
    }

    /**
     * In ELA 5xx  the trigger states are freely combinable to allow state machines. This is done via independent trace
     * The final trigger state of the state machine needs to be turned independent. This results in the TDATA registers having a contribution to asserting the trigger
     */
    @Override
    public void setIndependentTrace(boolean enable) throws DTSLException
    {
        checkConnected();

        // adjust the setting of the INDTRACESTATES
        writeRegister(0x2, enable ? (1 << (getNumTriggerStates()-1)) : 0 ) ;
    }
    
    @Override
    public void setTimestamp(boolean enable, int timeSrc0, int timeSrc1, int timePrescale) throws DTSLException
    {
    	// Bit 16 enables and bits 15:12 hold the prescale, each argument masked to four bits.
    	// Enable with prescale 3, source1 2 and source0 1 gives 0x13021, or 0x13000 under ATB.
    	int timeCtrlVal = (enable ? (1 << 16) : 0)				|	//Timestamp enable
    					  ((timePrescale&0xf) << 12); 	  		// Timestamp prescale
    	
    	// Under ATB the source fields stay zero whatever was passed.
    	if(mTraceType != ELATraceType.ATB){
    		timeCtrlVal |= 	((timeSrc1&0xf) << 4) |					// Timestamp source 1
    						(timeSrc0&0xF);    						// Timestamp source 0
    		
    	}
    	
    	setTimestamp(timeCtrlVal);
    }

    private void waitForELAReady() throws DTSLException
    {
		// Wait for the trace manager to finish
    	boolean success = false;
        // At most ten back-to-back reads, with no delay between them. A timeout only logs a
        // warning, so setEnable(false) still returns and marks the device disabled.
        for (int waitCount=0; waitCount<10; ++waitCount)
        {
            long stsCtrlReg = readRegister(0x0);
            if ((stsCtrlReg & CTRL_TRACE_BUSY) != CTRL_TRACE_BUSY)
            {
            	success = true;
            	break;
            }
        }
        if( !success )
        {
            s_Log.warn(Messages.ELA_TRACE_FAILED_TO_STOP);
        }
    }

    
    /**
     * trace byte select register - moved to new spec vs 500,
     * varying register sizes means some can be in either spec register
     * @param triggerState
     * @param ela_TWBSEL
     * @throws DTSLException
     */
    public void setTraceByteSelect(int triggerState, long ela_TWBSEL) throws DTSLException
    {
    	checkTriggerState(triggerState);
    	if( getTraceType() != ELATraceType.ATB )
    	{
    		throw new DTSLException(Messages.ELA_REGISTER_NOT_SUPPORTED.format("TWBSEL"));
    	}
    	
    	//hi 32-bits not used
    	ela_TWBSEL &= 0xFFFF_FFFFL;
    	writeRegister(getTriggerStateBase()[triggerState]+TWBSEL, ela_TWBSEL);
    }
    
    /**
     * Compare control register
     * @param triggerState
     * @param ela_COMPCTRL
     * @throws DTSLException
     */
    public void setCompareControl(int triggerState, long ela_COMPCTRL) throws DTSLException
    {
    	checkTriggerState(triggerState);
    	// Allowed for both SRAM and ATB; only NONE, or null before postConnect, is rejected.
    	if( !isTraceConfiguration() )
    	{
    		throw new DTSLException(Messages.ELA_REGISTER_NOT_SUPPORTED.format("COMPCTRL"));
    	}
    	
    	//single register mapped to, 32-bits                             
    	writeRegister(getTriggerStateBase()[triggerState]+COMPCTRL, ela_COMPCTRL);
    }
    
    /**
     * Alternate Compare control register
     * @param triggerState
     * @param ela_ALTCOMPCTRL
     * @throws DTSLException
     */
    public void setAlternateCompareControl(int triggerState, long ela_ALTCOMPCTRL) throws DTSLException
    {
    	checkTriggerState(triggerState);
    	if( !isTraceConfiguration() )
    	{
    		throw new DTSLException(Messages.ELA_REGISTER_NOT_SUPPORTED.format("ALTCOMPCTRL"));
    	}
    	
    	//hi 32-bits not used
    	ela_ALTCOMPCTRL &= 0xFFFF_FFFFL;
    	writeRegister(getTriggerStateBase()[triggerState]+ALTCOMPCTRL, ela_ALTCOMPCTRL);
    }
    
    /**
     * ATBCTRL register at offset 0x0c
     * @param ela_ATBCTRL
     * @throws DTSLException
     */
    public void setATBControl(long ela_ATBCTRL) throws DTSLException
    {
    	if( getTraceType() != ELATraceType.ATB )
    	{
    		throw new DTSLException(Messages.ELA_REGISTER_NOT_SUPPORTED.format("ATBCTRL"));
    	}
    	//hi 32-bits not used
    	ela_ATBCTRL &= 0xFFFF_FFFFL;
    	
        writeRegister(ATBCTRL,ela_ATBCTRL);
    }
    
    /**
     * ATBCTRL using fields, at offset 0x0c
     * @param pred
     * @param trig
     * @param atid
     * @param async
     * @throws DTSLException
     */
    public void setATBControl(int pred, int trig, int atid, int async) throws DTSLException
    {
        // Fields are OR-ed unmasked, so a value wider than its field sets bits of the next field
        // up.
        int regVal =  pred<<31 | // predicted
                      trig<<15 | // trigger
                      atid<<8 | // ATID
                      async;   // async
        setATBControl(regVal);
    }
    
    /**
     * offset 0x018 - ATB and SRAM configurations
     * @param ela_CNTSEL
     * @throws DTSLException
     */
    public void setCounterSelect(int ela_CNTSEL) throws DTSLException
    {
    	if( !isTraceConfiguration() )
    	{
    		throw new DTSLException(Messages.ELA_REGISTER_NOT_SUPPORTED.format("CNTSEL"));
    	}
    	writeRegister(CNTSEL,ela_CNTSEL);
    }
    
    /**
     * offset 0xEF4 - ATB only
     * @param ela_ITATBCTR0
     * @throws DTSLException
     */
    public void setIntegrationModeATB0(int ela_ITATBCTR0) throws DTSLException
    {
    	if( getTraceType() != ELATraceType.ATB )
    	{
    		throw new DTSLException(Messages.ELA_REGISTER_NOT_SUPPORTED.format("ITATBCTR0"));
    	}
    	writeRegister(ITATBCTR0,ela_ITATBCTR0);
    }    
    
    /**
     * offset 0xEF0 - ATB only
     * @param ela_ITATBCTR1
     * @throws DTSLException
     */
    public void setIntegrationModeATB1(int ela_ITATBCTR1) throws DTSLException
    {
    	if( getTraceType() != ELATraceType.ATB )
    	{
    		throw new DTSLException(Messages.ELA_REGISTER_NOT_SUPPORTED.format("ITATBCTR1"));
    	}
    	writeRegister(ITATBCTR1,ela_ITATBCTR1);    
    }
    
    /**
     * offset 0x014 - ATB only
     * @param ela_AUXCTRL
     * @throws DTSLException
     */
    public void setAuxillaryControl(int ela_AUXCTRL) throws DTSLException
    {
    	if( getTraceType() != ELATraceType.ATB )
    	{
    		throw new DTSLException(Messages.ELA_REGISTER_NOT_SUPPORTED.format("AUXCTRL"));
    	}
    	writeRegister(AUXCTRL,ela_AUXCTRL);
    }
    
    /**
     * offset 0xEEC - ATB only
     * @param ela_ITATBDATA
     * @throws DTSLException
     */
    public void setIntegrationModeData(int ela_ITATBDATA) throws DTSLException
    {
    	if( getTraceType() != ELATraceType.ATB )
    	{
    		throw new DTSLException(Messages.ELA_REGISTER_NOT_SUPPORTED.format("IATBDATA"));
    	}
    	writeRegister(ITATBDATA,ela_ITATBDATA);             
    }
    
    /**
     * clear registers to reset values
     */
    @Override
    public void resetRegisters() throws DTSLException {
        Device.RegisterWriteSequence sequence = new Device.RegisterWriteSequence();
        // The control register goes first, so bit 0 is cleared and the analyzer disabled before
        // the rest are zeroed. All writes go out together in writeRegisterSequence.
        sequence.add(0x0, 0x0);
        sequence.add(0x1, 0x0);
        sequence.add(0x2, 0x0);
        sequence.add(0x4, 0x0);
        // ATB-only registers are cleared whatever the trace type.
        sequence.add(ATBCTRL, 0x0);                       
        sequence.add(CNTSEL, 0x0);                     
        sequence.add(ITATBCTR0, 0x0);                      
        sequence.add(ITATBCTR1, 0x0);                      
        sequence.add(ITATBDATA, 0x0);                      
        
        // Clears the block of every trigger state by indexing TRIGSTATE_BASE, so the state count
        // must not exceed its eight entries.
        for( int state=0; state<getNumTriggerStates(); state++ )
        {
        	int triggerStateBase = getTriggerStateBase()[state];
        	sequence.add(triggerStateBase+0x00, 0x0);
        	sequence.add(triggerStateBase+0x01, 0x0);                                   
        	sequence.add(triggerStateBase+0x02, 0x0);                                   
        	sequence.add(triggerStateBase+0x03, 0x0);                                   
        	sequence.add(triggerStateBase+0x04, 0x0);                                   
        	sequence.add(triggerStateBase+0x05, 0x0);                                   
        	sequence.add(triggerStateBase+0x08,0x0);                                   
        	sequence.add(triggerStateBase+0x0c,0x0);                                
        	sequence.add(triggerStateBase+0x0d,0x0);                        
        	sequence.add(triggerStateBase+0x10,0x0);                      
        	sequence.add(triggerStateBase+0x11,0x0);                   
        	sequence.add(triggerStateBase+0x12,0x0);            
        	sequence.add(triggerStateBase+0x13,0x0);
        	sequence.add(triggerStateBase+0x20,0x0);                                   
        	sequence.add(triggerStateBase+0x21,0x0);                                   
        	sequence.add(triggerStateBase+0x22,0x0);                                   
        	sequence.add(triggerStateBase+0x23,0x0);                                   
        	sequence.add(triggerStateBase+COMPCTRL,0x0);                                   
        	sequence.add(triggerStateBase+ALTCOMPCTRL,0x0);                                
        	sequence.add(triggerStateBase+TWBSEL,0x0);
        	sequence.add(triggerStateBase+COMPCTRL,0x0);                                   
        }
        writeRegisterSequence(sequence);
        markEnabled(false);

    }

	/**
	 * Every trigger-state register access in this class goes through this table.
	 */
	@Override
	protected int[] getTriggerStateBase()
	{
		return TRIGSTATE_BASE;
	}
	
	public ELATraceType getTraceType()
	{
		return mTraceType;
	}

	/**
	 * Is operating as trace.
	 * @return
	 */
	private boolean isTraceConfiguration()
	{
		// True for SRAM or ATB. False for NONE, and for null before postConnect.
		if(mTraceType != ELATraceType.ATB && mTraceType != ELATraceType.SRAM)
			return false;
		else
			return true;
	}
}
