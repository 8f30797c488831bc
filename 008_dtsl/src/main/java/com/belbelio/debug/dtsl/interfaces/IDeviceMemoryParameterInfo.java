/*
 * Describes one device memory parameter by key and usage message, and builds an IMemoryParameter
 * from a long base, possibly throwing DTSLException.
 */
package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.text.IFormattedMessage;

public interface IDeviceMemoryParameterInfo
{
  String getKey();
  IFormattedMessage usageDescription();
  IMemoryParameter constructParam(long base) throws DTSLException;
}
