package com.belbelio.debug.core.interfaces.target.operatingsystem;

/**
 * Stored under ExecutionContextProperties.OS_EXEC_CONTEXT_STATE; only a display label is required.
 */
public interface IOSExecutionContextState {
	/**
	 * @return	A user-displayable label for this state
	 */
	public String getLabel();
}
