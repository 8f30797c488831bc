package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

/**
 * Trace device.
 */
public interface ITraceDevice {

  /**
   * Enable trace.
   *
 * @param capture Capture session for orchestrating the trace.
   * @throws DTSLException.
   */
  void preTraceStart(ITraceCapture capture) throws DTSLException;
  /**
   * Start runs as three phases per device: preTraceStart, traceStart, postTraceStart. The capture
   * starts devices in the order from setTraceComponentOrder.
   */
  void traceStart(ITraceCapture capture) throws DTSLException;
  void postTraceStart(ITraceCapture capture) throws DTSLException;

  /**
   * Disable trace.
 * @param capture Capture session for orchestrating the trace.
   * @throws DTSLException.
   */
  void preTraceStop(ITraceCapture capture) throws DTSLException;
  /**
   * Stop also runs as three phases. The capture stops devices in the reverse of start order.
   */
  void traceStop(ITraceCapture capture) throws DTSLException;
  void postTraceStop(ITraceCapture capture) throws DTSLException;

}
