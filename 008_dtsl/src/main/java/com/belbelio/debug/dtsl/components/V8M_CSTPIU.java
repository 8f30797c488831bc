package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * V8M_CSTPIU - v8-M-specific CSTPIU component
 */
public class V8M_CSTPIU extends MProfile_CSTPIU
{
  /*
   * System Level Trace Component Constructor
   */
  public V8M_CSTPIU(IConfiguration configuration, int deviceNo, String name, IDevice core) throws DTSLException
  {
    super(configuration, deviceNo, name, core);
  }
  
  private static final Log s_Log = LogFactory.getLog(V8M_CSTPIU.class);

  /**
   * Requests a manual flush (FFCR.FOnMan) and waits for it to complete.
   */
  @Override
  protected void flushFormatter() throws DTSLException
  {
    // This is a read-modify-write on FFCR (0xC1) that keeps the other bits. 0x40 is FOnMan, bit 6,
    // the same as TraceFormatter.FFCR_FOnMan.
    int oldval = readRegister(TPIURegisters.FFCR) ;
    writeRegister( TPIURegisters.FFCR, oldval | TPIURegisters.FFCR_FOnMan ) ;
    waitForFlushToComplete() ;
  }

  /**
   * Wait for a limited time for a requested flush to complete,
   * issuing a warning if it takes too long.
   */
  private void waitForFlushToComplete() throws DTSLException {
    // The limit is 10 reads of FFCR with no delay. A timeout only logs a warning, and the flush is
    // treated as done.
    for( int i = 0 ; i < 10 ; ++i ) {
      int val = readRegister( TPIURegisters.FFCR ) ;
      if( 0 == (val & TPIURegisters.FFCR_FOnMan) ) {
        return ;
      }
    }

    s_Log.warn(Messages.FAILED_TO_COMPLETE_MANUAL_FLUSH);
  }

}
