package com.belbelio.debug.dtsl.interfaces;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.Map;

/**
 * Interface to allow the device manager to use Eclipse interaction in the 
 * establishment of connection.
 * 
 */
public interface IConfigurationCallback {
	/**
	 * Callback function to create a progress task UI in eclipse
	 * This is link to IProgressTask.init(...)
	 * @param mainOption The main option that is driving the connection. Used to uniqueness the task
	 * @param steps The number of progress steps the task has
	 * @param message The label to display on the progress UI
	 */
	public void createProgressTask(String mainOption, int steps, String message);
	
	
	/**
	 * Callback function to advance a progress task UI  
	 * This is link to IProgressTask.incrementProgress(...)
	 * @param mainOption The main option that is driving the connection. Used to uniqueness the task
	 * @param message Message to append the progress text
	 */
	public void incrementProgressTask(String mainOption, String message);
	
	/**
	 * This function is to allow script CreateConnections functions between connects 
	 * to use the UI to allow user intervention.
	 * 
	 * None-UI workflows will auto decide the values. 
	 * This function is useful the user needs to be re-asked the questions
	 * if a wrong option is given. Does not warn that values have changed.
	 * 
	 * @return The modified option values after on first connect
	 * @throws DTSLException if no values were provided
	 * 
	 */
	public Map<String,String> getPostDebugConnectConfigurations() throws DTSLException;
	
}
