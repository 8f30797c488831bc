package com.belbelio.debug.configdatabase.interfaces;

import java.util.Collection;

/**
 * Gathers an activity's scripts, parameters, target core, toolkits and feature expression.
 */
public interface IActivity {

	/**
	 * Reordering these constants changes their ordinal values.
	 */
	enum TypeID {
		DOWNLOAD_AND_DEBUG,
		DEBUG_RESIDENT_APP,
		CONNECT_TO_GDB_SERVER,
		ICE_DEBUG,
		ICE_DEBUG_WITH_ETB_TRACE,
		ICE_DEBUG_WITH_TRACE,
		DOWNLOAD_DEBUG,
		DOWNLOAD_DEBUG_ANDROID,
		DEBUG_RESIDENT_ANDROID,
		DEBUG_EXISTING_ANDROID
	}

	String getName();
	String getDescription();
	IScript getSetupScript();
	IScript getTeardownScript();
	IScript getLaunchScript();
	IScript getBrowseScript();
	IScript getBrowseDetailsScript();
	IScript getAndroidSetupScript();
	IScript getAndroidConnectScript();
	IScript getAndroidPackageQueryScript();
	IScript getAndroidPullFileScript();
	IScript getAndroidPushFileScript();
	TypeID getID();
	IRDDIInfo getRDDIInfo();
	/**
	 * Parameters are wildcard-typed, so check getParameterType before using a default value as a
	 * specific type.
	 */
	Iterable<IParameter<?>> getParameters();
	String getRemoteDebugServer();
	String getCoreID();
	ICoreDefinition getCoreDefinition();
	Collection<String> getToolkits();
	IFeatures getFeatures();
	
	/**
	 * Ensures that the feature set supported by the activity is valid for the context defined by the supplied parameters.
	 * 
	 * @param manufacturerID The manufacturer that was used to filter the list of available toolkits.
	 * @param SoCName The SoC that is selected or {@code null} if a platform is selected.
	 * @param platformID The platform that is selected or {@code null} if a SoC is selected.
	 * @param projectTypeID The project type that is selected.
	 * @throws ConfigDatabaseException if the feature set supported by the activity is not valid.
	 */
	void validateFeatures(String manufacturerID, String SoCName, String platformID, String projectTypeID) throws ConfigDatabaseException;

}
