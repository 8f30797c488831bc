package com.belbelio.debug.dtsl;

import java.util.Collection;
import java.util.List;

/**
 * Interface to the decoded trace frame data.
 * <p>
 */
public interface ITraceCapture
{
	/**
	 * Fields of an interface are implicitly public static final. RAW_DATA is negative, so it
	 * cannot coincide with CAPTURED_DATA's zero.
	 */
	static final int RAW_DATA = -1;
	static final int CAPTURED_DATA = 0;
	
	/**
	 * Returns the user friendly name of the interface
	 */
	String getName();
	
	/**
	 * Returns details on whether this ITraceCapture will exist after stop and reconnect of trace or target.
	 * @return false for transient trace, eg STB, scroll
	 * @return true for persistent trace, eg DDR / sRam
	 */
	boolean hasPersistentTrace();
	
	/**
	 * Returns details of ALL trace sources that feed are available as part of this capture interface
	 * @return the list, will be empty if there are no trace sources. It is valid to have an interface that does not expose all of it's sources 
	 * 		   (if you have a way of programmatically enabling/disabling then it would be desirable to mirror the automation in the DTSL version)
	 */
	Collection<ITraceSource> getTraceSources();
	
	/**
	 * Finds the ITraceSource that represents the device with the given id.
	 * @param deviceId the id of the core device
	 * @return the trace source that corresponds to the core device, or null if no trace source is found
	 */
	ITraceSource getDeviceTraceSource(int deviceId);
	/**
	 * Overload by name. A null literal resolves to this String version, since int cannot be null.
	 * A null Integer variable instead unboxes into the int version and throws
	 * NullPointerException.
	 */
	ITraceSource getDeviceTraceSource(String sourceName);
		
	/**
	 * Finds the ITraceSource that can be used to decode the data for the interface with the given source name. 
	 * Ie. with ARM cores this should find the etm or ptm that is producing data for the core, and for ITM/STM this should just find the trace source that has the matching name. 
	 * @param sourceName The name of the trace source interface to search for.
	 * @return the trace source that can be used to decode the data, or null if no trace source can be found
	 */
	ITraceSource findTraceSourceByName(String sourceName);

	/**
	 * Finds the ITraceSource that can be used to decode the data for the interface with the given source id. 
	 * @param streamId The ID of a trace source interface to search for.
	 * @return the trace source that can be used to decode the data, or null if no trace source can be found
	 */
	ITraceSource findTraceSourceByID(int streamId);
	
	void start() throws DTSLException;
	void stop() throws DTSLException;
	
	/**
	 * Returns the activity state of the ITraceCapture
	 * @return true if active, false otherwise
	 */
	boolean isActive();
	
	/**
	 * Specifies the maximum decoded data size for the ITraceCapture, controls timestamp generation, index checkpoint creation and polling sizes on the decoded data.
	 * If a system that doesn't have decoded data limits just had data generated as the system ran the storage requirements would be huge and no programmer could use it
	 * so the goal is to maintain a linkage between ATB time and the artifacts stored in the IStorage
	 * Note: This will have no effect until the ITraceCapture is stopped and restarted.
	 */
	long getMaxCaptureSize();
	/**
	 * Per the note on getMaxCaptureSize, a new maximum has no effect until capture is stopped and
	 * started again.
	 */
	long setMaxCaptureSize(long newmax) throws DTSLException;
	/**
	 * The post-trigger size is an int while the maximum capture size is a long. A post-trigger
	 * size above Integer.MAX_VALUE, 2,147,483,647, cannot be expressed here.
	 */
	int getPostTriggerCaptureSize();
	void setPostTriggerCaptureSize(int newPostTrigSize);
	
	/**
	 * Returns the number of bytes currently captured. If the output buffer has overwritten captured data but the decoder has stayed on top of this, it will accurately report the current decoded data size. If the ITraceCapture has fallen behind then this will just report the size up to the point of overwrite.
	 */
	long getCaptureSize() throws DTSLException;
	long getNewCaptureSize() throws DTSLException;
	
    /**
     * Check whether the trace buffer has wrapped.
     */
    boolean hasWrapped() throws DTSLException;

	
	/**
	 * Clears the existing trace. The buffer may be unusable until clear is complete if it is done on hardware.
	 * @throws DTSLException
	 */
	void clearTrace() throws DTSLException;
	
	/**
	 * Get the position in the trace buffer of the last trigger.
	 * @throws DTSLException
	 */
	long getTriggerPosition() throws DTSLException;
	
	/**
	 * Add a listener for trace events.
	 * @param traceListener the {@link ITraceListener} to be notified when trace capture state changes
	 */
	void addTraceListener(ITraceListener traceListener);
	
	/**
	 * Remove a listener for trace events.
	 * @param traceListener the ITraceListener to be notified when trace capture state changes
	 */
	void removeTraceListener(ITraceListener traceListener);

	/**
	 * Read decoded frames for the ITraceCapture.
	 * @param offset position to start transfer
	 * @param length number of records to transfer
	 * @param buffer byte array that will be filled with frame data
	 * @return number of records transferred
	 * @throws
	 * <UL>
	 * <LI>IndexOutOfBoundsException</LI>
	 * <LI>DTSLException</LI>
	 * </UL>
	 */
	long getData(long offset, long length, byte[] buffer) throws IndexOutOfBoundsException, DTSLException;
	
	/**
	 * Read source data from the ITraceCapture.
	 * @param sourceID		this is the source id of the data required
	 * @param limit		limit of the number of bytes produced by this read
	 * @param startAddress the address if required, pass zero in disregard
	 * @param readBuffer	where to put the results (this should be large enough to hold limit frames)
	 * @param positionHolder	where to put the current capture position (can be null to disregard)
	 * @return number of bytes actually transferred
	 * @throws DTSLException
	 */
	long getSourceData(int sourceID, long limit, long startAddress, byte[] readBuffer, long[] positionHolder) throws IndexOutOfBoundsException, DTSLException;
		
	/**
	 * Returns a list of readers that are active. 
	 * For sources that do not support readers this will always return an empty list.
	 * For sources that do support readers this will return a list of the names of all active readers. 
	 */
	public List<String> getActiveSourceReaders();
	
	/**
	 * Borrows a source reader from the ITraceCapture.
	 * 
	 * @param name This is the name of the source reader required.
	 * @param flags Flags controlling the source reader.
	 */
	public ISourceReader borrowSourceReader(String name,int flags) throws DTSLException;
	/**
	 * Hand back each reader obtained from borrowSourceReader. This method declares no
	 * DTSLException, so it can be called from a finally block without a catch.
	 */
	public void returnSourceReader(ISourceReader reader);
	
	/**
	 * Get the configuration for whether this trace capture should start on connection and/or target run.
	 */
	boolean getAutoStartTraceOnConnect();
	
	/**
	 * Get the configuration for whether this trace capture should clear existing trace on connection and/or target run.
	 */
	boolean getClearOnConnect();


}
