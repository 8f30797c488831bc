/*
 * A project type holding memory maps keyed by id, execution environments indexed both by id and by
 * name, and one register list that collects registers and nested lists. Package-private add
 * methods fill it, and applyToolkitFilters later removes environments that fail the filters while
 * keeping both indexes in step. getExecutionEnvironment tries the id first and then the name,
 * throwing when neither matches.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IProjectType;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Initial implementation; just a simple list of machine - specific items with no
 * subdivision.
 */
class ProjectType implements IProjectType {

	// ------ IProjectType implementation ------

	// Unique name for this project type
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Keyed by MemoryMap id; adding a map with an existing id replaces the old one.
	 */
	private Map<String, MemoryMap> memMaps = new HashMap<String, MemoryMap>();
	private Map<String, ExecutionEnvironment> execEnvsById = new HashMap<String, ExecutionEnvironment>();
	/**
	 * Secondary index; two environments with the same name leave only the last one added here,
	 * while both remain in execEnvsById.
	 */
	private Map<String, ExecutionEnvironment> execEnvsByName = new HashMap<String, ExecutionEnvironment>();
	private String name;
	private String description;
	private ProjectTypeID typeID;
	private OSAbstractionID osAbstractionID;

	// Can return null.
	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public IProjectType.ProjectTypeID getTypeID() {
		return typeID;
	}	

	// return 0 or more possible ids.
	public Iterable<String> getMemoryMaps() {
		// A live view of the map's keys, not a copy.
		return memMaps.keySet();
	}

	// return the specified memory map, or an error if not found.
	public MemoryMap getMemoryMap(String definition) throws  ConfigDatabaseException {
		if (memMaps.containsKey(definition)) {
			return memMaps.get(definition);
		} else {
			throw new ConfigDatabaseException(Messages.NO_MEM_MAP_ERROR.format(definition));
		}
	}

	// Execution environments, looked up by id or by name
	@Override
	public Iterable<String> getExecutionEnvironments() {
		// Only ids are listed; names work for lookup but are not enumerated.
		return execEnvsById.keySet();
	}
	
	@Override
	public ExecutionEnvironment getExecutionEnvironment(String envName) throws  ConfigDatabaseException {
		if (execEnvsById.containsKey(envName)) {
			return execEnvsById.get(envName);
		} else if (execEnvsByName.containsKey(envName)) {
			return execEnvsByName.get(envName);
		} else {
			throw new ConfigDatabaseException(Messages.NO_EXEC_ENV_ERROR.format(envName));
		}
	}
	
	// Register lists define the machine's registers for this debugger context.
	private RegisterList mainRegList = new RegisterList(null,null);

	@Override
	public OSAbstractionID getOSAbstractionId() {
		if (osAbstractionID==null) {
			// When no OS abstraction was set, GDB server types default to LINUX and every other
			// type gives null.
			return (getTypeID()==ProjectTypeID.GDB_SERVER? OSAbstractionID.LINUX:null);
		}
		return osAbstractionID;
	}
	
	// ------ Internal API -----
	
	ProjectType(String name, String description) {
		// Defaults the type to GDB_SERVER.
		this(name, description, ProjectTypeID.GDB_SERVER);
	}
	
	ProjectType(String name, String description, String projectType) {
		// valueOf needs the exact enum constant name and throws IllegalArgumentException for
		// anything else.
		this(name, description, ProjectTypeID.valueOf(projectType));
	}
	
	ProjectType(String name, String description, ProjectTypeID typeID) {
		this.name = name;
		this.description = description;
		this.typeID = typeID;
	}

	void addMemoryMap(IMemoryMap map) {
		// The argument must be a MemoryMap, or the cast throws ClassCastException.
		memMaps.put(((MemoryMap)map).getId(), (MemoryMap)map);
	}

	void addExecutionEnvironment(IExecutionEnvironment env) throws ConfigDatabaseException {
		execEnvsById.put(((ExecutionEnvironment)env).getId(), (ExecutionEnvironment)env);
		// Both indexes are written, so a later environment with the same name shadows an earlier
		// one for name lookups.
		execEnvsByName.put(env.getName(), (ExecutionEnvironment)env);
	}

	void addRegister(IRegister register) {
		mainRegList.addRegister(register);
	}

	void addRegisterList(IRegisterList regList) {
		mainRegList.addRegisterList(regList);
	}

	IRegisterList getRegisterList() {
		return mainRegList;
	}

	void setOSAbstractionID(OSAbstractionID id) {
		osAbstractionID = id;
	}

	@Override
	public boolean applyToolkitFilters(Collection<String> toolkitFilters) {
		for (Iterator<ExecutionEnvironment> it = execEnvsById.values().iterator(); it.hasNext();) {
			final ExecutionEnvironment env = it.next();
			if (!env.applyToolkitFilters(toolkitFilters)) {
				// Removed from the name index only if the entry is this same object, so a
				// different environment sharing the name keeps its entry.
				if (execEnvsByName.get(env.getName()) == env) {
					execEnvsByName.remove(env.getName());
				}
				it.remove();
			}
		}
		// True while at least one environment survives the filters.
		return !execEnvsById.isEmpty();
	}
}
