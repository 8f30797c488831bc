/*
 * Callback that receives an approximate position in the trace buffer.
 */
package com.belbelio.debug.trace.events;

public interface IBufferPositionClient {

	void tellApproximateBufferPosition(long pos);
}
