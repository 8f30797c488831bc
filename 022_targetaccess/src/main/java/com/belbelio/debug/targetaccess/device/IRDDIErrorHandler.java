package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.dtsl.DTSLException;

/**
 * Receives failures of RDDI operations, passed as DTSLException.
 */
public interface IRDDIErrorHandler {
  /**
   * Inform the connection of an error when performing an RDDI operation.
   *
   * @param error the error
   */
  void handleRDDIError(DTSLException error);
}
