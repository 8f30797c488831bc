package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

/**
 * Receivers form a chain; a false return from write keeps the object from reaching any later
 * stage.
 */
public interface ISTMObjectReceiver {
	/**
	 * Called to write the object
	 * @param o     The object to write
	 * @return true if the object was successfully written
	 *         false on failure, and the object should not be permitted to advance
	 *               to the next parser / receiver.
	 */
	public boolean write(STMObject o);
}
