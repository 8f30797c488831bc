/*
 * Tests whether an STM master, or a master and channel pair, is selected.
 */
package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

public interface ISTMSourceMatcher {
	public boolean matches(int masterID, int channelID);
	public boolean matches(STMSource source);
	public boolean matches(int masterID);
}
