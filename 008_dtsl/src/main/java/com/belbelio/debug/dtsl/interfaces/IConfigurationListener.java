package com.belbelio.debug.dtsl.interfaces;

/**
 * Interface for DTSL scripts to define to register for configuration events.
 * These correspond to the user pressing the play/stop buttons
 * 
 *
 */
public interface IConfigurationListener {
	/**
	 * Function to listen to values that the user has changed
	 */
	public void valueChanged(String name, String value, IDevice device);
}
