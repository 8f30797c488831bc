package com.belbelio.debug.dtsl.interfaces;

/**
 * Extends the separate data stream interface, so data trace has its own ID from dataStreamID
 * besides getStreamID. Callers reading both instruction and data trace must track both IDs.
 */
public interface IETMv4TraceSource extends IETMTraceSource, ITraceSourceWithSeparateDataStream {

	// ------------------------------------------------------------------
	// data trace configuration properties
	// ------------------------------------------------------------------
	boolean	  getCommitMode();
	/**
	 * No unit is stated for these sizes here, so do not scale or compare them without knowing the
	 * unit in use.
	 */
	int       getDataAddressSize();
	int       getDataValueSize();
	int       getInstructionAddressSize();
	int       getVMIDSize();
	
	// ------------------------------------------------------------------
	// max speculation depth (this is implementation defined)
	// ------------------------------------------------------------------
	int		getMaxSpeculationDepth();

	// ------------------------------------------------------------------
	// number of P0 keys supported (this is implementation defined)
	// ------------------------------------------------------------------
	int		getNumP0Keys();

	// ------------------------------------------------------------------
	// number of P1 keys supported (this is implementation defined)
	// ------------------------------------------------------------------
	int		getNumP1Keys();

	// ------------------------------------------------------------------
	// number of conditional keys supported (this is implementation defined)
	// ------------------------------------------------------------------
	int		getNumCondKeys();

	// ------------------------------------------------------------------
	// number of special P1 keys supported (this is implementation defined)
	// ------------------------------------------------------------------
	int		getNumSpecialP1Keys();

	// ------------------------------------------------------------------
	// number of special conditional keys supported (this is implementation defined)
	// ------------------------------------------------------------------
	int		getNumSpecialCondKeys();

	// ------------------------------------------------------------------
	// feature queries
	// ------------------------------------------------------------------
	boolean	WFxAreBranches();

}
