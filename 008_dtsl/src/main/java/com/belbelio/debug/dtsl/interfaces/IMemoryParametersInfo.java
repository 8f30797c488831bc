/*
 * Reports whether memory parameters are supported, lists a description for each parameter and the
 * default values, and wraps a chosen parameter list into an IMemoryParameters bundle; fetching
 * defaults can throw DTSLException.
 */
package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.List;

public interface IMemoryParametersInfo
{
  boolean supportsMemoryParameters();
  IMemoryParameters getParameters(List<IMemoryParameter> params);
  List<IMemoryParameter> getDefaultParameters() throws DTSLException;
  List<IDeviceMemoryParameterInfo> getMemoryParameterInfo();
}
