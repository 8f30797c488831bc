package com.belbelio.debug.dtsl.interfaces;

// API for trace sources that emit data trace on a separate stream

public interface ITraceSourceWithSeparateDataStream extends ITraceSourceWithDataTrace
{

  /**
   * Data trace uses this ID, separate from the source's own getStreamID.
   */
  int dataStreamID();

}
