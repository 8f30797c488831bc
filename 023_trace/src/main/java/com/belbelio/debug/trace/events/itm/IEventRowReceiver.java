package com.belbelio.debug.trace.events.itm;

import com.belbelio.debug.trace.events.IEventRow;

import java.io.IOException;

/**
 * A row receiver for ITM packets
 */
public interface IEventRowReceiver
{
	/**
	 * Write the provided row.
	 * @param row the row to write
	 * @throws IOException if an error occurs
	 */
	public void writeEventRow(IEventRow row) throws IOException;
}
