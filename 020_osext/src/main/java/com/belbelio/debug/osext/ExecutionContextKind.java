/*
 * Kinds of execution context: a core, kernel thread, user process or user thread.
 */
package com.belbelio.debug.osext;

public enum ExecutionContextKind {
  CORE,
  KERNEL_THREAD,
  USER_PROCESS,
  USER_THREAD
}
