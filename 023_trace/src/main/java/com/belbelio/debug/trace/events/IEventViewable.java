/*
 * A displayable trace event: optional local timestamp, port, comparator string, text and
 * approximate buffer position.
 */
package com.belbelio.debug.trace.events;

import java.util.Optional;

public interface IEventViewable extends IGloballyTimestampable {
	Optional<Long> localTimestamp();
	String getPort();
	String getComparator();
	String getText();
	long getApproximateBufferPosition();
}
