package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.logging.Log;

import java.util.Collection;

/**
 * Indicates a trace capture object that supports streaming of data.
 * <p>
 * Allows registration of {@link IStreamingTraceListener} objects
 * which will receive streamed trace data. Listeners must be able
 * to accept all source IDs in this case.
 * <p>
 * Note that there must only exist a single observed stream,
 * synchronised to trigger if available.
 */
public interface IStreamingTraceCapture extends ITraceCapture
{
  /**
   * Add a listener for streaming data. This listener is eligible to receive
   * data from all observed trace sources.
   *
   * @param listener  The listener.
   */
  public void addStreamingTraceListener(IStreamingTraceListener listener);

  /**
   * Add a listener for streaming data. This listener is only eligible to receive
   * data from the specified source IDs.
   *
   * @param listener    The listener.
   * @param sourcesIds  The IDs of {@link ITraceSource} from which listener accepts data.
   *                    Must be a subset of the IDs of sources observed by the object being registered.
   */
  public void addStreamingTraceListener(IStreamingTraceListener listener, Collection<Integer> sourcesIds);

  /**
   * Remove a listener for streaming data.
   *
   * @param listener .
   */
  public void removeStreamingTraceListener(IStreamingTraceListener listener);

  /**
   * Start streaming captured trace from the store.
   * <p>
   * Data starting in the supplied range will be sent to streaming trace listeners.
   * The requested data range should be cached in the trace store.
   * <p>
   * This method is expected to block until all data has been streamed.
   * <p>
   * Potentially could be used for streaming newly captured trace data when configured.
   *
   * @param startPosition hint
   * @param endPosition   hint
   * @throws DTSLException if unable to perform action
   */
  public void streamTraceFromStore(long startPosition, long endPosition) throws DTSLException;

  /**
   * This function handles possible exceptions of given code segment leaving at a point
   * it is logging the error.
   * <p>
   * This class is proposed to be used at all paths which are bound to the streaming trace interface.
   */
  public static Runnable loggingRunnableWrapper(ThrowingRunnable task, Log _logger) {
    // Nothing thrown by task escapes the returned Runnable; it is reported to _logger instead.
    // This keeps a failure on an executor thread from vanishing with the thread.
    return () -> {

      try {

        task.run();

      } catch (DTSLException de) {
        // DTSLException is logged as it is, so its own message is kept.
        _logger.error(de);
      } catch (Throwable t) {
        // Any other Throwable, including runtime exceptions and Errors, is wrapped in a
        // DTSLException with a streaming failure message and the cause attached.
        _logger.error(new DTSLException(Messages.STREAMING_TRACE_CAPTURE_FAILED.format(), t));
      }
    };
  }

  /**
   * Lets lambdas that throw the checked DTSLException be passed, which a plain Runnable cannot
   * declare.
   */
  @FunctionalInterface
  public static interface ThrowingRunnable {
    public void run() throws DTSLException;
  }
}
