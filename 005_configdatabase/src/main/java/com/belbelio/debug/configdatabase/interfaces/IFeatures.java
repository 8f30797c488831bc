package com.belbelio.debug.configdatabase.interfaces;

import java.util.List;

/**
 * Represents the complete feature expression attached to an Activity.
 */
public interface IFeatures {
	/**
	 * Gets the raw feature expression.
	 */
	String getRaw();
	
	/**
	 * Gets the list of keywords representing supported connection/activity types. When more than one is present, the expression is actually declaring that any of the listed activity types will be supported at run-time. 
	 * @throws ConfigDatabaseException in case of parsing error.
	 */
	List<String> getConnectionTypeList() throws ConfigDatabaseException;
	
	/**
	 * Gets the connection/activity type expression.
	 * @throws ConfigDatabaseException in case of parsing error.
	 */
	String getConnectionTypeString() throws ConfigDatabaseException;

	/**
	 * Gets the manufacturer name from a feature expression.
	 * @throws ConfigDatabaseException in case of parsing error.
	 */
	String getManufacturerName() throws ConfigDatabaseException;

	/**
	 * Gets the platform name from a feature expression.
	 * @throws ConfigDatabaseException in case of parsing error.
	 */
	String getPlatformName() throws ConfigDatabaseException;

	/**
	 * Gets the execution environment name from a feature expression.
	 * @throws ConfigDatabaseException in case of parsing error.
	 */
	String getExecutionEnvironmentName() throws ConfigDatabaseException;

	/**
	 * Gets the project type name from a feature expression.
	 * @throws ConfigDatabaseException in case of parsing error.
	 */
	String getProjectName() throws ConfigDatabaseException;

	/**
	 * Gets the activity name from a feature expression.
	 * @throws ConfigDatabaseException in case of parsing error.
	 */
	String getActivityName() throws ConfigDatabaseException;
}
