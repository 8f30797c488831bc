package com.belbelio.debug.dtsl.interfaces;

public enum TraceDataFormat {
  /**
   * Raw data format is used too retrieve the raw buffer from the trace capture device
   */
  RAW,

  /**
   * Used when accessing the trace data of an individual source decoupled from other source data within the buffer
   */
  SOURCE_DATA,

  /**
   * CoreSight raw capture format
   */
  CORESIGHT,

  /**
   * CoreSight raw capture format with frame start records inserted at periodic intervals
   */
  CORESIGHT_FRAME_SYNC,

  /**
   * Data formatted by configuring ETB to stream directly to DRAM
   */
  ETB_BYPASS,

  /**
   * These constants may be looked up by name with valueOf, so renaming any of them breaks names
   * stored or parsed elsewhere.
   */
  DSTREAM_NON_CORESIGHT,
  DSTREAM_CORESIGHT,
  FAST_MODEL_FRAMES,
  DSTREAMST_CORESIGHT,
  DSTREAMST_AUX_PROBE_CORESIGHT
}
