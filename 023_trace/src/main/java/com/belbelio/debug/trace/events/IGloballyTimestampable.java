/*
 * Something that may carry a global timestamp, empty when none is known.
 */
package com.belbelio.debug.trace.events;

import java.util.Optional;

public interface IGloballyTimestampable {
	Optional<Long> globalTimestamp();

}
