/*
 * Project type with a type ID, an OS abstraction and execution environments looked up by name.
 * applyToolkitFilters narrows it to the given toolkit IDs and returns a boolean.
 */
package com.belbelio.debug.configdatabase.interfaces;

import java.util.Collection;

public interface IProjectType
{
	enum OSAbstractionID {
		LINUX,
		LINUX_KERNEL,
		/**
		 * This BARE_METAL is a different constant from ProjectTypeID.BARE_METAL.
		 */
		BARE_METAL
	}

	public enum ProjectTypeID {
		GDB_SERVER,
		BARE_METAL
	}

	public String getName();
	public String getDescription();
	public ProjectTypeID getTypeID();
	public OSAbstractionID getOSAbstractionId();
	public boolean applyToolkitFilters(Collection<String> toolkitIds);

	Iterable<String> getExecutionEnvironments() throws ConfigDatabaseException;
	IExecutionEnvironment getExecutionEnvironment(String eeName) throws ConfigDatabaseException;
}
