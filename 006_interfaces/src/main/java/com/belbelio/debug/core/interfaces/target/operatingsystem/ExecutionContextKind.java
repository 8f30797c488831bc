/*
 * Execution context kinds; declaration order is the primary sort order for contexts.
 */
package com.belbelio.debug.core.interfaces.target.operatingsystem;

public enum ExecutionContextKind {
	CORE,
	KERNEL_THREAD,
	USER_PROCESS,
	USER_THREAD
	
}
