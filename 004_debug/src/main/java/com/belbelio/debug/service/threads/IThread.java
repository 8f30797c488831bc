/*
 * Read-only view of one execution context as a thread, giving its identifiers, kind, name, display
 * number and operating-system state.
 */
package com.belbelio.debug.service.threads;

import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSExecutionContextState;

/**
 * A view of an execution context for general usage.
 */
public interface IThread {
	long getIdentifier();
	ExecutionContextKind getKind();
	String getTraceIdentifier();
	String getName();
	/**
	 * ThreadAdapter returns -1 here when no parent identifier is known.
	 */
	long getParentIdentifier();
	int getNumber();
	Integer getSubIdentifier();
	
	IOSExecutionContextState getOSThreadState();
	
}
