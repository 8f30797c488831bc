package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Trace configuration and capture device.
 * All configuration properties for the devices are kept in TraceProperties with the device.
 *
 */
public interface ITraceCapture
{

	/**
	 * Reserved source IDs: RAW_DATA is -1, CAPTURED_DATA 0 and EXPORT_DATA -2. getSourceData does
	 * not return RAW_DATA types, so real stream IDs should stay clear of these values.
	 */
	final static public int RAW_DATA = -1;
	final static public int CAPTURED_DATA = 0;
	final static public int EXPORT_DATA = -2;

	
  /**
   * Returns a human readable name for the capture.
   * 
   * @return name	The name of the capture.
   */
  String getName();

  /**
   * The physical location of the captured source
   * @return True: Trace is stored persistently <br> False: Trace is stored in target memory
   */
  boolean hasPersistentTrace();

  /**
   * Add a trace device.
   * @param source Trace source.
   * @throws DTSLException.
   */
  void addTraceSource(ITraceSource source) throws DTSLException;

  /**
   * Add a trace device.
   * @param source Trace
   * @param name. A user friendly name for the trace source.
   * @throws DTSLException.
   */
  void addTraceSource(ITraceSource source,String name) throws DTSLException;
  
  /**
   * Add a trace source indexed with a Unique ID. 
   * @param source The trace source.
   * @param streamID An ID to uniquely describe this trace source.
   */
  void addTraceSource(ITraceSource source, int streamID) throws DTSLException;

  /**
   * Remove a trace device.
   */
  void removeTraceSource(ITraceSource source);

  /**
   * Gets the trace sources that are configured for this trace capture.
   */
  Collection<ITraceSource> getTraceSources();

  /**
   * Lookup by stream ID or by display name. The two forms are overloads, so a literal argument
   * picks the overload at compile time.
   */
  ITraceSource getDeviceTraceSource(int streamID);
  ITraceSource getDeviceTraceSource(String name);

  /**
   * A second pair of lookups by name and by ID, alongside the getDeviceTraceSource pair above.
   */
  ITraceSource findTraceSourceByName(String name);
  ITraceSource findTraceSourceByID(int streamID);

  /**
   * Set the order in which trace components will be started.
   * Stop will be performed in reverse order.
   * The order provided must be a permutation of [traceSources and trace links].
   */
  void setTraceComponentOrder(List<ITraceDevice> devices);

  /**
   * Remove a trace device.
   */
  void removeTraceDevice(ITraceDevice traceDevice);

  /**
   * Gets the order in which traceable components will be started.
   *
   * @return the trace component order.
   */
  List<ITraceDevice> getTraceComponentsInOrder();

  /**
   * Start trace.
   */
  void start() throws DTSLException;

  /**
   * Stop trace.
   */
  void stop() throws DTSLException;

  /**
   * Is trace currently active.
   * @return <b>true</b> if the trace is active, <b>false</b> otherwise.
   */
  boolean isActive();

  /**
   * Gets the maximum capture size.
   *
   * @return The size of the capture or -1 if the size is unknown/unlimited
   */
  long getMaxCaptureSize();

  /**
   * Sets the capture size.
   * Returns the actual size that can be captured.
   *
   * @param size The desired capture size.
   * @return the actual capture size.
   */
  long setMaxCaptureSize(long size) throws DTSLException;

  /**
   * Gets the post trigger capture size.
   *
   * @return the post trigger capture size.
   */
  int getPostTriggerCaptureSize();

  /**
   * Sets the post trigger capture size.
   * @param size sets the post trigger capture size.
   * The post trigger capture size is the number of 'trace events' to capture after the trigger.
   *  it's dependant on the size of the trace events!
   */
  void setPostTriggerCaptureSize(int size);


  /**
   * Gets the current amount of trace captured
   *
   * @return the size of the captured trace.
   */
  long getCaptureSize() throws DTSLException;

  /**
   * Indicates if it is possible to query the capture size when running
   * @return a boolean indicating whether this operation is supported.
   */
  boolean canQueryCaptureSizeWhenRunning();

  /**
   * Gets the current amount on new trace captured
   * since a previous clear/start.
   *
   * @return the size of the new captured trace.
   */
  long getNewCaptureSize() throws DTSLException;

  /**
   * Gets the filling state of the capture buffer
   *
   * @return true if the capture buffer has wrapped at least once
   */
  boolean hasWrapped() throws DTSLException;

  /**
   * Clears the trace buffer
   *
   */
  void clearTrace() throws DTSLException;

  /*
   * This is the offset in bytes of the trace event that will cause trigger.
   * The true trigger will occur later than this - when the size post-trigger counter gets decremented
   * as a result of streaming the above trace data. 
   *
  * or -1 if there's no trigger
   */
  /**
   * Gets the trigger position
   *
   * @return the trigger position in bytes from the start of the buffer
   */
  long getTriggerPosition() throws DTSLException;

  /**
   * Registers a trace listener
   * @param listener
   */
  void addTraceListener(ITraceListener listener);

  /**
   * Unregisters a trace listener
   * @param listener
   */
  void removeTraceListener(ITraceListener listener);

  /**
   * Sets the interval in milliseconds between buffer status event notifications
   *
   * @param statusReportingInterval
   */
  void setStatusReportInterval(int statusReportingInterval);

  /**
   * Gets the maximum number of bytes the capture object can provide in a single get read
   * @return Size of trace that can be read by a single getData or getSourceData call or -1 if no limit.
   */
  long getRecommendedReadSize();

  /**
   * Retrieve raw trace data.
   *
   * @param startPosition Offset of the data to start reading from
   * @param bytesToRead The number of bytes to read
   * @param buffer The buffer to receive the read data
   * @return The number of bytes read
   *
   * @exception IndexOutOfBoundsException
   *
   * This will return any trace data
   */

  long getData(long startPosition, long bytesToRead, byte[] buffer) throws IndexOutOfBoundsException, DTSLException;


  /**
   * Retrieve source trace data.
   *
   * @param sourceIDToRead The ID of the trace source to read (does not return RAW_DATA types
   * @param startPosition Offset of the data to start reading from
   * @param bytesToRead The number of bytes to read
   * @param buffer The buffer to receive the read data
   * @param bytesRead The total number of bytes read. For some trace capture processors this may be less or greater than bytes return by the source reader.
   * @return The number of bytes returned by the source reader.
   *
   * @exception IndexOutOfBoundsException
   *
   * This will return the source trace specified by the sourceID. The data should only contain this sources' trace
   */
  long getSourceData(int sourceIDToRead, long startPosition, long bytesToRead, byte[] buffer,long[] bytesRead) throws IndexOutOfBoundsException, DTSLException;

  /**
   * Retrieve source trace data.
   *
   * @param startPosition Offset of trace to start reading from
   * @param endPosition Offset of trace to stop reading
   * @param buffers
   */
  void getSourceData(Map<Integer, ByteBuffer> buffers, long startPosition, long endPosition) throws IndexOutOfBoundsException, DTSLException;

  /**
   * List all the source readers that haven't been returned using borrowSourceReader/returnSourceReader pair
   * @return
   */
  List<String> getActiveSourceReaders();

  /**
   * Every borrowed reader should be handed back through returnSourceReader. Until then,
   * getActiveSourceReaders keeps listing it.
   */
  ISourceReader borrowSourceReader(String name, int sourceId) throws DTSLException;

  /**
   * Pass the same object that borrowSourceReader gave, so it is removed from the active list.
   */
  void returnSourceReader(ISourceReader reader);

  /**
   * Get the trace search object
   *
   * @return null if returns no search object
   */
  ITraceSearch getTraceSearch();
  
  /**
   * Indicates whether trace should be automatically started upon connection.
   * Will be false if the capture is to prepare existing trace.
   * 
   * @return true if a trace should be auto started, false otherwise.
   */
  boolean getAutoStartTraceOnConnect();

  /**
   * Indicates whether trace should be automatically cleared upon connection
   *
   * @return true if a trace should be auto cleared, false otherwise
   */
  boolean getClearOnConnect();
  
  /**
   * Returns the trace data format for the given trace source ID. 
   * Within the same session where the trace data format for a specific trace source ID is fixed. 
   * @param sourceId
   * @return
   */
  TraceDataFormat getSourceDataFormat(int sourceId);

  /**
   * Returns the metadata for the specified source id.
   * This is used to qualify the raw/source id trace data for offline decode.
   * Example metadata would be core information associated with each ID.
   *
   * @param sourceId to get metadata for
   * @return the metadata. null if no metadata.
   */
  Map<String, String> getMetadata(int sourceId);
  
  /**
   * Two independent capture path queries; nothing in this interface makes them mutually exclusive.
   */
  boolean captureIsViaTpiuOrEts();
  
  boolean captureIsViaIO();
  
}
