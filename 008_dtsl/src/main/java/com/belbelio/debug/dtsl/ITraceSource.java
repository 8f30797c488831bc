package com.belbelio.debug.dtsl;

/**
 * Interface to the data format information for a trace source.
 * <p>
 */
public interface ITraceSource
{
	/** 
	 * Encoding algorithm for trace sources
	 */
	public enum TraceSourceEncodingType
	{
		/**
		 * getEncodingName() returns one of these constants. Any switch over them needs a new case
		 * when a constant is added, and ordinal values shift if one is inserted before the end.
		 */
		BBB,		/**< A block-by-block encoding format */
		ETM,		/**< An ETM encoding format */
		ITM,		/**< An ITM encoding format */
		PTM,		/**< A PTM encoding format */
		STM			/**< An STM encoding format */
	};
	
	/**
	 * Get the stream ID for this trace source.
	 * @deprecated use the getter and setter instead
	 * @see ITraceSource#getStreamID()
	 */
	@Deprecated()
	public int streamID();
	
	
	/**
	 * Get the name of this trace source.
	 * @return name
	 */
	String getName();

	/**
	 * Get the encoding algorithm name of this trace source.
	 * @return encoding algorithm name
	 */
	TraceSourceEncodingType getEncodingName();
	
	/**
	 * Get the detailed string displayed in the context of this trace source.
	 * @return encoding display name
	 */
	String getEncodingDisplayName();
	
	/**
	 * Get whether or not this trace source is enabled
	 * @return if enabled, state of the trace source
	 */
	boolean isEnabled();

	/**
	 * Set whether or not this trace source is enabled
	 * @param newState enable or disable IF the device supports this
	 */
	void setEnabled(boolean newState);
	
	/**
	 * Get the streamID ID for this trace source.
	 * @return streamID
	 */
	public int getStreamID();
	
	/**
	 * Setter for the streamID ID for this trace source.
	 * @param newIDToSet the new stream ID
	 */
	void setStreamID(int newIDToSet);
}
