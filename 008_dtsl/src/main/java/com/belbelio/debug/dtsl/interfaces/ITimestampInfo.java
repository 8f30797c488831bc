/*
 * Holds a timestamp clock frequency, which can be set and read as a long.
 */
package com.belbelio.debug.dtsl.interfaces;

public interface ITimestampInfo {

	void setClockFrequency(long frequency);
	long getClockFrequency();

}
