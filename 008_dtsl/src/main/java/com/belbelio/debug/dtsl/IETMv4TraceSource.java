package com.belbelio.debug.dtsl;

/**
 * Extension of IETMTraceSource that has ETMv4 specific features
 */
public interface IETMv4TraceSource extends IETMTraceSource
{
	/**
	 * Returns the numeric ID of the data stream
	 * @return numeric data stream ID
	 */
	int dataStreamID();

	/**
	 * Returns the current configured Commit Mode
	 * @return commit mode
	 */
	boolean getCommitMode();

	/**
	 * Returns the maximum speculation depth
	 * @return maximum speculation depth
	 */
	int getMaxSpeculationDepth();

	/**
	 * Get how many P0 keys are supported
	 */
	int getNumP0Keys();
	/**
	 * Get how many P1 keys are supported
	 */
	int getNumP1Keys();
	/**
	 * Get how many special P1 keys are supported
	 */
	int getNumSpecialP1Keys();
	/**
	 * Get how many conditional instruction keys are supported
	 */
	int getNumCondKeys();
	/**
	 * Get how many special conditional instruction keys are supported
	 */
	int getNumSpecialCondKeys();

	/**
	 * Get the supported data value size.
	 * @return data value size
	 */
	int getDataValueSize();

	/**
	 * Get the supported data address size.
	 * @return data address size
	 */
	int getDataAddressSize();
	
	/**
	 * Get the supported instruction address size.
	 * @return instruction address size
	 */
	int getInstructionAddressSize();
	
}
