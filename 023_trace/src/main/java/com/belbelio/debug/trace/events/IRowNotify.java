/*
 * Receives rows either as plain text or as fields with optional timestamps.
 */
package com.belbelio.debug.trace.events;

import java.util.Optional;

public interface IRowNotify {
	void tellRow(String text);

	void tellRow(String family, String port, String data, Optional<Long> gts,
			Optional<Long> lts);

}
