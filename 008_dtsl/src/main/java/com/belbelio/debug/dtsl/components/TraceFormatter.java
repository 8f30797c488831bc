package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * This is the base for formatter control. Subclasses supply start, stop and canStopFormatter, and
 * the helpers here poll FFSR and FFCR through m_dev.
 */
public abstract class TraceFormatter {
  private static final Log s_Log = LogFactory.getLog(TraceFormatter.class);

  /**
   * This stays null until setMode is called, and getFormatterModeBitsToSet throws while it is
   * null.
   */
  protected FormatterMode m_formatter_mode = null ;
  protected ConnectableFormattingFlushingTraceDevice m_dev ;
  
  static final int FFSR = 0xc0; //Formatter and Flush Status Register
  static final int FFCR = 0xc1; //Formatter and Flush Control Register
  static final int FFSR_FtStopped = (1<<1); //Set when formatter is stopped
  static final int FFSR_FtNonStop = (1<<3); //When 1, formatter doesn't stop when triggered by a TRIGGER packet.
  static final int FFCR_FOnMan    = (1<<6); //writing 1 initiates a manual flush; reads as 0 once the flush is complete.
  
  /**
   * Constructor
   * @param dev - TraceDevice to which this TraceFormatter object is attached.
   */
  public TraceFormatter(ConnectableFormattingFlushingTraceDevice dev) {
    m_dev = dev ;
  }

  /**
   * Start the formatter
   * @param traceCapture Trace capture
   * @throws DTSLException
   */
  protected abstract void start(ITraceCapture traceCapture) throws DTSLException;
  
  /**
   * Stop the formatter
   * @throws DTSLException
   */
  protected abstract void stop() throws DTSLException;
  
  /**
   * This query function should return whether calling stop() is likely to produce the intended effect.
   * It should take into account whether the formatter has been configured to stop by triggers
   * and/or flush upon trace-stop.
   * @return true if stop() should be called
   * @throws DTSLException 
   */
  protected abstract boolean canStopFormatter() throws DTSLException ;

  /**
   * Set the mode for this formatter.
   * @param mode - FormatterMode
   */
  public void setMode(FormatterMode mode) { m_formatter_mode = mode ; }

  /**
   * Get the mode for this formatter.
   * @return FormatterMode
   */
  public FormatterMode getMode() { return m_formatter_mode ; }

  /**
   * Called to force the trace stack to flush its contents to the trace buffer.
   * @throws DTSLException
   */
  public void flush() throws DTSLException {
    if( canStopFormatter() ) { //only if we haven't stopped on trigger (or by policy, etc.) already
      stop() ; //Formatter must be traceStopped to get the contents of the formatter.
    }
  }
  
  /**
   * Wait for a limited time for the formatter to stop, issuing a warning
   * if it takes too long.
   */
  protected void waitForFormatterToStop() throws DTSLException {
    // Polling is capped at 10 reads with no delay between them. A timeout only logs a warning and
    // returns, while a failed read throws.
    for( int i = 0 ; i < 10 ; ++i ) {
      int val = m_dev.dtslReadRegister( FFSR, Messages.FAILED_TO_STOP_FORMATTER ) ;
      if( 0 != (val & FFSR_FtStopped) ) {
        return ;
      }
    }
    
    s_Log.warn(Messages.FAILED_TO_STOP_FORMATTER);
  }
  
  /**
   * Wait for a limited time for a requested flush to complete,
   * issuing a warning if it takes too long.
   */
  protected void waitForFlushToComplete() throws DTSLException {
    for( int i = 0 ; i < 10 ; ++i ) {
      int val = m_dev.dtslReadRegister( FFCR, Messages.FAILED_TO_COMPLETE_MANUAL_FLUSH ) ;
      // The flush is complete once FOnMan reads back as 0.
      if( 0 == (val & FFCR_FOnMan) ) {
        return ;
      }
    }
    
    s_Log.warn(Messages.FAILED_TO_COMPLETE_MANUAL_FLUSH);
  }
  
  /**
   * Wait for a limited time for the formatter to be out of the stopped state,
   * issuing a warning if it takes too long.
   */
  protected void waitForFormatterToStart() throws DTSLException {
    for( int i = 0 ; i < 10 ; ++i ) {
      int val = m_dev.dtslReadRegister( FFSR, Messages.FAILED_TO_START_FORMATTER ) ;
      // The formatter counts as started once FtStopped is clear.
      if( 0 == (val & FFSR_FtStopped) ) {
        return ;
      }
    }
    
    s_Log.warn(Messages.FAILED_TO_START_FORMATTER);
  }
  
  /**
   * @category HelperMethod
   * Get the current formatter mode bits to set by evaluating the value set in the formatter's mode variable
   * @return value to set in FFCR
   * @throws DTSLException
   */
  protected int getFormatterModeBitsToSet() throws DTSLException {
    if( m_formatter_mode == null ) {
      throw new DTSLException( Messages.NO_MODE.getLocalisedValue( m_dev.getName() ) );
    }
    
    // The mode bits are the enum ordinal, so the order of the FormatterMode constants must match
    // the FFCR encoding. For example, the third constant gives 2, and reordering the enum changes
    // what is written.
    return m_formatter_mode.ordinal() ;
  }
} // class TraceFormatter
