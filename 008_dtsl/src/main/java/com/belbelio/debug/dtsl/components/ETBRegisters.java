package com.belbelio.debug.dtsl.components;

/**
 * Register names from ARM CoreSight components document. 
 */
public class ETBRegisters {

	// Register offsets
	final public static int RDP	 = 0x001;	// RAM depth
	/**
	 * Offsets are word indices and the byte offset is four times the value, so STS is 0x00C and
	 * FFCR 0x304.
	 */
	final public static int STS	 = 0x003;	// Status
	final public static int RRD  = 0x004;	// RAM read data
	final public static int RRP  = 0x005;	// RAM read pointer
	final public static int RWP  = 0x006;	// RAM write pointer
	final public static int TRG  = 0x007;	// Trigger counter
	final public static int CTL  = 0x008;	// Control
	final public static int RWD  = 0x009;	// RAM write data

	final public static int FFSR = 0x0C0;	// Formatter and flush status
	final public static int FFCR = 0x0C1;	// Formatter and flush control

	// STS field masks
	final public static int STS_Full     =  0x1;	// ETB fill state gone from not full to full
	/**
	 * Single-bit masks, tested with a bitwise AND against the STS value.
	 */
	final public static int STS_Triggered=  0x2;	// ETB has triggered
	final public static int STS_AcqComp  =  0x4;	// ETB acquisition complete
	final public static int STS_FtEmpty  =  0x8;	// The formatter has no data to capture
	
	// FFSR field masks
	final public static int FFSR_FInProg   = 0x1; // Flush is in progress
	final public static int FFSR_FtStopped = 0x2; // Formatter has stopped after the flush completed

	// FFCR field masks
	final public static int FFCR_StopTrig  = 0x2000; // Automatically stop the formatter when the ETB trigger acknowledge is asserted
	/**
	 * Masks are single bits and combine by OR. StopFl | FOnMan is 0x1040: a manual flush, then the
	 * formatter stops.
	 */
	final public static int FFCR_StopFl    = 0x1000; // Automatically stop the formatter when the ETB trigger is acknowledged, or the flushin pin or manual flush is asserted
	final public static int FFCR_TrigFl    = 0x0400; // The formatter generates a flush, of the trace packet data in the formatter, when the trigger event is detected
	final public static int FFCR_TrigEvt   = 0x0200; // The formatter generates a trigger on the trigger out signal when the trigger signal is detected
	final public static int FFCR_TrigIn    = 0x0100; // The formatter inserts the trigger signal into the data at the point it is detected
	final public static int FFCR_FOnMan    = 0x0040; // The formatter inserts a flush on the manual flush, this is cleared automatically on completion of the flush
	final public static int FFCR_FOnTrig   = 0x0020; // The formatter generates a flush when the trigger signal is asserted
	final public static int FFCR_FOnFlIn   = 0x0010; // The formatter generates a flush when the Flush in signal is asserted
	final public static int FFCR_EnFCont   = 0x0002; // Formatter is enabled in continuous mode
	final public static int FFCR_EnFTC     = 0x0001; // Formatter is enabled and ETMs trace at the same time
}
