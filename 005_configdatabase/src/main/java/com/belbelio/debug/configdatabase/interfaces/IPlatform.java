package com.belbelio.debug.configdatabase.interfaces;

import java.io.File;
import java.util.Set;

import javax.annotation.Nonnull;

public interface IPlatform extends ITaxonomy
{
	/**
	 * UNKNOWN is listed first in both enums, so its ordinal is zero.
	 */
	enum TypeID {
		UNKNOWN,
		/** A board in the RTSM */
		RTSM,
		/** a real hardare board*/
		HARDWARE,
		/** an Android board*/
		ANDROID
	}

	enum ConnectionType {
		UNKNOWN,
		SERIAL,
		SSH,
		TELNET
	}

	Iterable<String> getProjectTypes() throws ConfigDatabaseException;
	/**
	 * This overload narrows the list to project types with the given ProjectTypeID.
	 */
	Iterable<String> getProjectTypes(IProjectType.ProjectTypeID projectTypeID) throws ConfigDatabaseException;
    IProjectType.ProjectTypeID getProjectTypeID() throws ConfigDatabaseException;
    String getProjectTypeName() throws ConfigDatabaseException;
    String getProjectTypeDescription() throws ConfigDatabaseException;
    IProjectType.OSAbstractionID getProjectTypeOSAbstractionID() throws ConfigDatabaseException;
	void setProjectType(String id) throws ConfigDatabaseException;

	Iterable<String> getExecutionEnvironments() throws ConfigDatabaseException;
	IExecutionEnvironment getExecutionEnvironment(String eeName) throws ConfigDatabaseException;

	/**
	 * A platform has several names: display, internal and fully qualified. They are not
	 * interchangeable.
	 */
	String getName();
	String getInternalName();
	TypeID getPlatformType();
	Iterable<ConnectionType> getConnectionTypes();
	
	@Nonnull
    Set<String> getToolkits();

    String getFullyQualifiedName();

    String getFlashConfig();

    /**
     * Add a toolkit provider to tag features to be filtered.
     * 
     * @param provider
     */
	void addToolkitProvider(IToolkitProvider provider);

	/**
	 * Provide a preferred name to be used by the database when this platform is published.
	 * 
	 * @param name
	 */
	void setPreferredName(String name);

	/**
	 * Resolves a file name to a File for this platform.
	 */
	File resolveFile(String filename);

}
