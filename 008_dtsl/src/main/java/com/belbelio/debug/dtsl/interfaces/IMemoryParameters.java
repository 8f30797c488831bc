/*
 * Bundles a set of memory parameters together with an integer encoding rule.
 */
package com.belbelio.debug.dtsl.interfaces;

import java.util.Set;

public interface IMemoryParameters
{
  Set<IMemoryParameter> getParameters();
  int encodeRule();
}
