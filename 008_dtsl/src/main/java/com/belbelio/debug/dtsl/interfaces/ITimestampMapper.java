/*
 * Maps a timestamp from the stream with the given ID to another long value.
 */
package com.belbelio.debug.dtsl.interfaces;

public interface ITimestampMapper
{
	long mapTimestamp(long timestamp, int streamId);
}
