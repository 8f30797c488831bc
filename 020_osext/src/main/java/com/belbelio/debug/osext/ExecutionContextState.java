/*
 * Run states an execution context may report, including UNKNOWN.
 */
package com.belbelio.debug.osext;

public enum ExecutionContextState {
  STOPPED,
  RUNNING,
  TERMINATED,
  POWERED_DOWN,
  HELD_IN_RESET,
  UNKNOWN
}
