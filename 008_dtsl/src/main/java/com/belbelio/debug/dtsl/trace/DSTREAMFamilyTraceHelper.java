package com.belbelio.debug.dtsl.trace;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.components.ConnectableFormattingFlushingTraceDevice;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.dtsl.interfaces.ITraceDevice;

import java.util.List;

/**
 * Common methods used when building and running
 * DTSL devices that are connected to hardware in the
 * DSTREAM family.
 */

public class DSTREAMFamilyTraceHelper {
	/**
	 * CoreSight TPIU frame size in bytes
	 */
	static final public int TPIU_FRAME_SIZE = 16;
	
	/**
	 * DSTREAM-ST frame block size in bytes
	 */
	static final public int DSTREAM_ST_BLOCK_SIZE = 2064;

	/**
	 * DSTREAM-ST frame block data length in bytes
	 */
	static final public int DSTREAM_ST_DATA_SIZE = 2048;

	/**
	 * DSTREAM-ST block footer length in bytes
	 */
	static final public int DSTREAM_ST_FOOTER_SIZE = 16;
	
	/**
	 * Property which sets a trace port width.
	 * Some hardware devices may support different widths of trace port.
	 */
	static public final String CFG_PORT_WIDTH = "PORT_WIDTH";//$NON-NLS-1$

	
	/**
	 * Non-instantiable helper class
	 */
	private DSTREAMFamilyTraceHelper() {
	}

    /**
     * This  method is used by trace capture components connected
     * to DSTREAM hardware devices.
     * The method executes a stop trace method on any connectable
     * components that require a buffer flush.
     * @param startedTraceDevices the list of trace devices that are started
     * @param traceCapture the trace capture interface
     * @throws DTSLException
     */
    public static void flushTrace(List<ITraceDevice> startedTraceDevices, 
            ITraceCapture traceCapture) throws DTSLException
    {
        // Only flushing-capable devices are stopped; any others in the list are skipped. Devices
        // are handled in list order, and an exception from one stops the loop, so later devices
        // are not stopped.
        for(ITraceDevice comp : startedTraceDevices) {
            if(comp instanceof ConnectableFormattingFlushingTraceDevice) {
                ConnectableFormattingFlushingTraceDevice traceDev = (ConnectableFormattingFlushingTraceDevice) comp;
                // Passes the same capture interface that the caller is stopping, so each device's
                // stop is made against that capture.
                traceDev.traceStop(traceCapture);
            }
        }
    }

}
