package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.snapshot.RegisterValue;

import java.util.List;
import java.util.Map;

public interface ITraceSource
{
	/**
	 * PTM is deprecated. If ordinals are ever stored, append new constants rather than insert
	 * them, since inserting shifts every later ordinal.
	 */
	public static enum TraceSourceEncodingType { BBB, ETM, PFT, ITM, STM, FMT, FME, UNKNOWN, @Deprecated PTM}


  /**
   * Gets the stream ID for the source. 
   */
  @Deprecated
  public int streamID();
  
  /*
   * The stream ID for the trace source.
   */
  public int getStreamID();
  
  /*
   * Sets the StreamID 
   */
  public void setStreamID(int streamID);
  
  /*
   * The Display name for the trace source.
   */
  public String getName();


  /*
   * The encoding name for the trace source.
   */
  public TraceSourceEncodingType getEncodingName(); 
  
  /*
   * The full name for the trace source encoding.
   */
  public String getEncodingDisplayName();

  /**
 * Dynamic enabling/disabling of a trace source. 
 * Allow individual trace sources to be enabled or disabled at trace start
 * @param enabled
 */
	public void	setEnabled(boolean enabled);
	
	/**
	 * Allow individual trace sources to be queried for their current state. 
	 * @return
	 */
	public boolean isEnabled();
	
	/**
	 * Per-source metadata with no argument; ITraceCapture.getMetadata takes a source ID instead.
	 */
	Map<String,String> getMetadata();

	/**
	 * Which of these two register lists applies is chosen by setSnapshotMode, as its javadoc
	 * states.
	 */
	public List<RegisterValue> getRegistersForSnapshot();

	public List<RegisterValue> getRegistersForCurrentConfiguration();

	/**
	 * Set the snapshot mode for this trace source. Affects which registers are returned from getReisters() APIs
	 * @param bSnapshotMode true if snapshot mode, otherwise trace mode.
	 */
	public void setSnapshotMode(boolean bSnapshotMode);

	/**
	 * Return the snapshot mode as set for this trace source.
	 * @return true if snapshot mode, otherwise trace mode.
	 */
	public boolean getSnapshotMode();
}
