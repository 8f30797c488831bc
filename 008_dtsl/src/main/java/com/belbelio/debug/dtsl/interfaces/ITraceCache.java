package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

/**
 * Provides trace cache control.
 * <p>
 * This interface will be uses exclusively to provide cache functionality to show and toggle cache status to user and clear cache.
 * In case of streaming trace capture the cache will be required to access trace data through ITraceCapture interface 
 * and {@link ISourceReader}. Such capture is required to cache both RAW or formatted trace.
 */
public interface ITraceCache
{
  /**
   * Clear the cache and deletes currently cached trace data.
   * Cache should be recreated when data is applied or accessed. Suggested storage options are:
   * <ul>
   *   <li>Memory mapped file - which can be removed on termination. Performance suggested.</li>
   *   <li>Temp directory file - removed daily or at limit.</li>
   *   <li>In Memory Cache - may be applied in future or offered by a different entity.</li>
   * </ul>
   * 
   * @throws DTSLException if unable to perform action
   */
  public void clearCachedTrace() throws DTSLException;
    
  /**
   * Change cache mode. Cache should not be cleared. Obviously if cache was disabled and trace data was not requested actions on cache might be pointless.
   */
  public void setCachingEnabled(boolean cacheEnabled);

  /**
   * get cache mode. Note that this doesn't indicate that trace is requested. 
   */
  public boolean hasCachingEnabled();    
}
