package com.belbelio.debug.extension.os.context;

import java.util.HashMap;
import java.util.Map;

/**
 * An OS context with a fixed id, name and state; providers add their own entries to the additional
 * data after creating it.
 */
public class OSContext implements IOSContext {

	private final long id;
	private final String name;
	private final String state;
	private final Map<String, Object> additionalData = new HashMap<String, Object>();

	/**
	 * @param state a human-readable state, or null when the OS reports none
	 */
	public OSContext(long id, String name, String state) {
		this.id = id;
		this.name = name;
		this.state = state;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getState() {
		return state;
	}

	@Override
	public Map<String, Object> getAdditionalData() {
		return additionalData;
	}
}
