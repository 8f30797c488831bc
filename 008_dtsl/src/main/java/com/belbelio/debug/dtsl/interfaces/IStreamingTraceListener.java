package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

import java.nio.ByteBuffer;

/**
 * Interface implemented by classes that accept streaming trace
 * from an {@link IStreamingTraceCapture}.
 */
public interface IStreamingTraceListener
{

  /**
   * Handles traceData that was streamed
   *
   * @param capture The streaming capture object being notified.
   * @param sourceId    A source ID for the buffer.
   * @param buffer  Buffer containing the trace data.
   */
  public void traceData(ITraceCapture capture, int sourceId, ByteBuffer buffer);

  /**
   * Low volume messages sent periodically from a data stream.
   * To be continuously consumed and reported.
   *
   * @param capture The streaming capture object being notified.
   * @param message The message.
   */
  public void message(ITraceCapture capture, StreamingTraceMessage message);

  /**
   * Enqueue a completion marker in the trace stream. This is to be consumed by trace consumers,
   * so they know when they've reached the trigger point.
   *
   * A performance optimisation could be to enqueue this marker at the write position,
   * i.e. where the trigger happens, rather than when the request is received.
   * This would allow updates to completion state prior to trigger and maybe await at trigger if necessary.
   *
   * @throws DTSLException .
   */
  public void triggerRunLengthDone() throws DTSLException;

  /**
   *
   * Value bundle class for a stream message
   *
   */
  public static class StreamingTraceMessage {

    /**
     *
     * Enumeration of message levels
     *
     */
    public enum MessageLevel {
      /**
       * This text is what fromString matches and what StreamingTraceMessage.toString prints.
       */
      INFO("info"), WARNING("warning"), ERROR("error");

      public String getText() {
        return text;
      }

      /**
       * Matches ignoring case, so "Warning" gives WARNING. Unknown text or null returns null
       * rather than throwing, so callers must check the result.
       */
      public static MessageLevel fromString(String level) {
        for (MessageLevel ml : MessageLevel.values()) {
          if (ml.text.equalsIgnoreCase(level))
            return ml;
        }
        return null;
      }

      private MessageLevel(String level) {
        text = level;
      }

      private final String text;
    }

    public final MessageLevel level;
    public final String id;
    public final String message;

    /**
     * All fields are final and set once, so an instance cannot change after construction.
     */
    public StreamingTraceMessage(MessageLevel level, String id, String message) {
      super();
      this.level = level;
      this.id = id;
      this.message = message;
    }

    @Override
    public String toString() {
      // Calls level.getText(), so level must be non-null here; fromString can return null.
      return level.getText() + ", " + id + ", " + message;
    }
  }

  /**
   * Allow trace observers to track the buffer position
   */
  public static class BufferFillUpdate {

    public final long bytesWritten;
    public final boolean wrapped;
    public final boolean full;
    public final boolean triggered;
    public final long triggerPosition;

    public BufferFillUpdate(long bytesWritten, boolean wrapped, boolean full, boolean triggered,
                     long triggerPosition)
    {
      super();

      // Rejects negative counts, so every instance holds bytesWritten >= 0; zero is accepted.
      // triggerPosition is not checked.
      if (bytesWritten < 0L) {
        throw new IllegalArgumentException("bytesWritten cannot be negative. Was: " + bytesWritten);
      }

      this.bytesWritten = bytesWritten;
      this.wrapped = wrapped;
      this.full = full;
      this.triggered = triggered;
      this.triggerPosition = triggerPosition;
    }

    @Override
    public String toString()
    {
      return "bytesWritten = " + bytesWritten + ", " +
      "wrapped = " + wrapped + ", " +
      "full = " + full + ", " +
      "triggered = " + triggered + ", " +
      "triggerPosition = " + triggerPosition;
    }
  }
}
