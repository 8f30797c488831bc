package com.belbelio.debug.dtsl;

import java.util.Collection;

/**
 * Extension of ITraceSource with optional features that apply to ARM core trace sources
 */
public interface IARMCoreTraceSource extends ITraceSource
{
	/**
	 * ARM trace can have context ID packets of different sizes.
	 * For example, an ETM v3.5 may have context ID packets that contain 7-0, 15-0 or 31-0 bits of
	 * information.  If the context ID packets are disabled then there will be none of any size.
	 */
	public enum ContextIDSize
	{
		/**
		 * Stands for context ID packets being disabled. No context ID packets of any size appear
		 * in the stream, so a decoder should not wait for one.
		 */
		NONE,
		/**
		 * Bits 7 to 0 are 8 bits, so values 0 to 255. The constants are declared in order of
		 * increasing width, so ordinal() and compareTo() rank them by size. Inserting a new size
		 * out of that order changes the ranking.
		 */
		BITS_7_0,
		/**
		 * Bits 15 to 0 are 16 bits, so values 0 to 65535. This is the 16-bit context ID for a
		 * 32-bit OS that setContextIDs mentions. Bits 15 to 0 of 0x12345 are 0x2345, so the top
		 * bits of a wider ID are not carried.
		 */
		BITS_15_0,
		/**
		 * Bits 31 to 0 are the whole 32-bit context ID, values 0 to 4,294,967,295. That exceeds
		 * Integer.MAX_VALUE, so an ID held in a Java int reads as negative from 0x80000000 up.
		 */
		BITS_31_0
	};

	/**
	 * Get the major version number of this trace source.
	 */
	int getMajorVersion();

	/**
	 * Get the minor version number of this trace source.
	 */
	int getMinorVersion();

	/**
	 * Check whether the trace source can output context IDs
	 */
	boolean hasContextIDs();
	/**
	 * Enable or disable context ID packets in the data stream. 
	 * Disable this if your binary images have no kernel/user differences.
	 * @param enabled true to enable context ID packets.
	 * @throws DTSLException can throw things like RDDIException
	 */
	void setContextIDs(boolean enabled) throws DTSLException;
	/**
	 * Enable or disable context ID packets in the data stream. 
	 * Disable this if your binary images have no kernel/user differences.
	 * Context ID packet size can also be specified, eg 16-bit context ID for a 32-bit OS.
	 * @param enabled true to enable context ID packets.
	 * @param size packet size used for context ID packets.
	 * @throws DTSLException can throw things like RDDIException
	 */
	void setContextIDs(boolean enabled,ContextIDSize size) throws DTSLException;
	/**
	 * Check whether context ID packets are enabled in the data stream.
	 * @return whether enabled
	 */
	boolean contextIDsEnabled();
	/**
	 * Get the size of packet being emitted when context IDs are enabled.
	 * @see ContextIDSize
	 * @return the packet size that is used
	 */
	ContextIDSize getContextIDSize();
	
	/**
	 * Check whether the trace source is capable of cycle accurate tracing
	 */
	boolean hasCycleAccurate();
	/**
	 * Enable or disable cycle accurate mode in the trace source
	 * @param enabled whether it should be enabled
	 * @throws DTSLException can throw things like RDDIException
	 */
	void setCycleAccurate(boolean enabled) throws DTSLException;
	/**
	 * Check whether cycle accurate mode is enabled in the trace source
	 * @return	whether it is enable
	 */
	boolean isCycleAccurate();
	
	/**
	 * Find out if the current trace source support 32Bit thumb trace. 
	 * If not then the 32bit thumb trace instruction will be encoded in the trace as 2 16bit thumb instructions. 
	 * (If the flag is not set, then the output to the trace formatter should just show the 2 16bit thumb instructions, 
	 * and ignore that it is technically a 32bit thumb instruction)   
	 */
	boolean has32bitThumb();

	/**
	 * Check whether the trace source supports trace of security extensions.
	 * (A trace packet should be added to the stream when switching between secure and non-secure mode)
	 * @return whether it can be traced
	 */
	boolean hasSecurityExtensions();
	
	/**
	 * Check whether it is possible to trace virtualization extensions.
	 * @return whether it is possible to trace virtualization extensions
	 */
	boolean hasVirtualization();

	/**
	 * Enable/Disable trace of virtualization extensions.
	 * If enabled virtualization context packets are produced whenever virtualization state transitions between enabled/disabled.
	 * @param enable whether to trace virtualization extensions
	 * @throws DTSLException can throw things like RDDIException
	 */
	void setVirtualizationEnabled(boolean enable) throws DTSLException;
	
	/**
	 * Get if trace of virtualization extensions is enabled/disabled.
	 * @return if trace of virtualization extensions is enabled/disabled
	 */
	boolean virtualizationEnabled();
	
	/**
	 * Check whether the trace source supports timestamping.
	 * @return whether it can be traced
	 */
	boolean hasTimestamping();
	
	/** 
	 * Encoding used for the timestamp packets, if timestamping is enabled.
	 */
	enum TimestampEncoding
	{
		/**
		 * Gray code changes one bit between consecutive values: 2 is 011 and 3 is 010, where
		 * binary would give 010 and 011. Convert each value to binary before comparing or
		 * subtracting timestamps.
		 */
		GRAY,
		/**
		 * Plain binary: the packet value can be compared and subtracted as it stands.
		 */
		BINARY
	};
	
	/**
	 * Get the encoding used for trace timestamps
	 */
	TimestampEncoding getTimestampEncoding();
	
	/** 
	 * Timestamp bit size if present.
	 */
	enum TimestampSize
	{
		/**
		 * 48 bits hold at most 2^48 - 1 = 281,474,976,710,655, which is 6 bytes. That fits in a
		 * Java long with the sign bit clear, so ordinary long comparison works.
		 */
		BITS_48 		{ public int getBitSize() { return 48; } },
		/**
		 * 64 bits are 8 bytes and fill a Java long completely. A value above 2^63 - 1 held in a
		 * long reads as negative, so compare such values with Long.compareUnsigned.
		 */
		BITS_64			{ public int getBitSize() { return 64; } };
		
		/**
		 * Each constant supplies its own body, so a new constant will not compile without one. Use
		 * this rather than ordinal() to get the width; getBitSize() / 8 gives the byte count, 6 or
		 * 8.
		 */
		public abstract int getBitSize();
	};
	
	/**
	 * Get the size of timestamp packets, if present
	 */
	TimestampSize getTimestampSize();
	
	/**
	 * Enable/disable timestamping.
	 * If a timestamp encoding has been specified this will be implemented as a timestamp packet.
	 * @param enabled whether to timestamp trace
	 * @throws DTSLException can throw things like RDDIException
	 */
	void setTimestampingEnabled(boolean enabled) throws DTSLException;

	/**
	 * Check whether trace timestamps are enabled.
	 * @return whether they are enabled
	 */
	boolean timestampingEnabled();
	
	// ****************************************************************************************
	// Trigger/Event methods

    /**
     * Hint at whether triggers are supported or not.
     * Use this to determine whether to enable trigger UI / invoke trigger methods
     * @return true if triggers are supported
     */
    boolean hasTriggers();

	/**
	 * Add a new trigger address to the trigger list.
	 * The trigger generates a trigger packet when execution of the instruction at the trigger address is traced. 
	 * @param address representing the trigger address
	 * @return a unique ID that represents the trigger
	 * @throws DTSLException
	 */
	int addTriggerAddress(long address) throws DTSLException;
	/**
	 * Get the address of a trigger.
	 * @param triggerId The unique ID of the trigger
	 * @return The trigger address.
	 * @throws DTSLException
	 */
	long getTriggerAddress(int triggerId) throws DTSLException;
	/**
	 * Remove a trigger
	 * @param triggerId The unique ID of the trigger
	 * @throws DTSLException
	 */
	void clearTrigger(int triggerId) throws DTSLException;
	/**
	 * Remove all triggers
	 * @throws DTSLException
	 */
	void clearAllTriggers() throws DTSLException;    
	/**
	 * Get a list of the triggers.
	 * @return A collection of trigger IDs.
	 */
	Collection<Integer> getTriggerIDs();

	// ****************************************************************************************
	// Triggering

    /**
     * Hint at whether triggers are supported or not.
     * Use this to determine whether to enable trace triggering UI / invoke trigger methods
     * @return true if trigger start points are supported
     */
    boolean hasTraceStartPoints();

	/**
	 *  Add a trace start point.
	 * @return the ID of the added trace start point.
	 * @throws DTSLException
	 */
	int addTraceStartPoint(long address) throws DTSLException;
	/**
	 * 
	 * @param triggerId
	 * @return the value of the trace start point.
	 * @throws DTSLException
	 */
	long getTraceStartPoint(int triggerId) throws DTSLException;
	/**
	 * Clear the trace start point for the specified ID.
	 * @param triggerId The ID of an existing trigger.
	 * @throws DTSLException
	 */
	void clearTraceStartPoint(int triggerId) throws DTSLException;
	/**
	 * Clear all trace start points.
	 * @throws DTSLException
	 */
	void clearAllTraceStartPoints() throws DTSLException;    
	/**
	 * Get the IDs of all trace start points as a collection.
	 */
	Collection<Integer> getTraceStartPointIDs();  
	

    /**
     * Hint at whether triggers are supported or not.
     * Use this to determine whether to enable stop trigger UI / invoke trigger methods
     * @return true if trigger stop points are supported
     */
    boolean hasTraceStopPoints();
	
	/**
	 * Add a trace stop point.
	 * @param address The address to search for.
	 * @return The ID of the newly added trace stop point.
	 * @throws DTSLException
	 */
	int addTraceStopPoint(long address) throws DTSLException;
	/**
	 * Get the address of a trace stop point.
	 * @param triggerId The ID of an existing trigger.
	 * @return The address of the specified trace stop point.
	 * @throws DTSLException
	 */
	long getTraceStopPoint(int triggerId) throws DTSLException;
	/**
	 * Clear the trace stop point for the specified ID.
	 * @param triggerId The ID of an existing trigger.
	 * @throws DTSLException
	 */
	void clearTraceStopPoint(int triggerId) throws DTSLException;
	/**
	 * Clear all trace stop points.
	 * @throws DTSLException
	 */
	void clearAllTraceStopPoints() throws DTSLException;    
	/**
	 * Get all trace stop point IDs as a collection.
	 * @return A collection of the trigger IDs.
	 */
	Collection<Integer> getTraceStopPointIDs();  

	/**
	 * Get the trigger address of the trace source
	 * @return	the address that will trigger the trace to stop
	 * @throws DTSLException can throw things like RDDIException
	 * @deprecated Use getTraceStopPoint(int)
	 */
	@Deprecated
	long getTriggerAddress() throws DTSLException;

	/**
	 * Set the trigger address of the trace source
	 * @param address	the address that will trigger the trace to stop
	 * @throws DTSLException can throw things like RDDIException
	 * @deprecated Use addTraceStopPoint(long)
	 */
	@Deprecated
	void setTriggerAddress(long address) throws DTSLException;

	/**
	 * Clear the trigger address of the trace source
	 * @throws DTSLException can throw things like RDDIException
	 * @deprecated Use clearTraceStopPoint(int)
	 */
	@Deprecated
	void clearTriggerAddress() throws DTSLException; 

    /**
     * Hint at whether triggers are supported or not.
     * Use this to determine whether to enable trace range UI / invoke trigger methods
     * @return true if trigger ranges are supported
     */
    boolean hasTraceRanges();

	/**
	 * Add an address range to filter trace.
	 * Specifies an address range for cycle-accurate trace filtering.
	 *  To include cycle-accurate information in the data stream the trace source must trace an address in the range.
	 * @param start Start address.
	 * @param end End address.
	 * @return A handle to the range for identifying for query and clearing.
	 * @throws DTSLException
	 */
	int addTraceRange(long start, long end) throws DTSLException;
	/**
	 * Get the start address of an address range.
	 * @param rangeId ID of an existing address range.
	 * @return The start address of the specified range.
	 * @throws DTSLException
	 */
	long getTraceRangeStart(int rangeId) throws DTSLException;
	/**
	 * Get the end address of an address range.
	 * @param rangeId ID of an existing address range.
	 * @return The end address of the specified range.
	 * @throws DTSLException
	 */
	long getTraceRangeEnd(int rangeId) throws DTSLException;
	/**
	 * Clear the specified trace range.
	 * @param rangeId ID of a range.
	 * @throws DTSLException
	 */
	void clearTraceRange(int rangeId) throws DTSLException;
	/**
	 * Clear all address ranges that are specified for trace filtering.
	 * @throws DTSLException
	 */
	void clearAllTraceRanges() throws DTSLException;    
	/**
	 * Deprecated, use clearAllTraceRanges() instead.
	 * @throws DTSLException
	 */
	@Deprecated
	void clearTraceRanges() throws DTSLException;    
	/**
	 * Get all trace range IDs as a collection.
	 * @return A collection of the trigger IDs.
	 */
	Collection<Integer> getTraceRangeIDs();  

}
