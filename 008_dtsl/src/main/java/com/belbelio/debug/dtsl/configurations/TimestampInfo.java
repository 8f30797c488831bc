/*
 * Stores a timestamp clock frequency that the ITimestampInfo getter returns and the setter can
 * replace after construction.
 */
package com.belbelio.debug.dtsl.configurations;

import com.belbelio.debug.dtsl.interfaces.ITimestampInfo;

/**
 * Hold timestamp information.
 */
public class TimestampInfo implements ITimestampInfo {
	private long frequency = 0;

	public TimestampInfo(long freq) {
		this.frequency = freq;
	}

	@Override
	public long getClockFrequency() {
		return frequency;
	}

	/**
	 * Takes any value unchecked, so a zero or negative frequency is stored and returned as given.
	 */
	public void setClockFrequency(long freq) {
		this.frequency = freq;
	}
}
