/*
 * Names the available custom decoders and builds one by name around a text sink.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.trace.events.itm.ITMCustomDecoder;

import java.util.Set;
import java.util.function.Consumer;

public interface IDecoderFactory {
	public Set<String> decoderNames();

	public ITMCustomDecoder create(String name, Consumer<String> sink);
}
