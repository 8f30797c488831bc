/*
 * Models one execution environment: its identifying strings, parameters keyed by ID, a set of
 * activities and a symbol list, filled in through package-private adders and setters and read
 * through the public interface. applyToolkitFilters prunes the activity set in place, so later
 * calls to getActivities or validateFeatures see only the activities that survived the last
 * filtering.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class ExecutionEnvironment implements IExecutionEnvironment
{
	private String envName;
	private String description;
	private String configFile;
	private String id;
	/**
	 * Keyed by parameter ID in insertion order; adding a second parameter with the same ID
	 * replaces the first but keeps its original position.
	 */
	private Map<String, IParameter<?>> params = new LinkedHashMap<String, IParameter<?>>();
	private Set<IActivity> activities = new HashSet<IActivity>();
	private Iterable<String> symbols = new ArrayList<String>();
	
	public ExecutionEnvironment(String envName, String description, String configFile, String id,
			Iterable<String> symbolList) {
		this.envName = envName;
		this.description = description;
		this.configFile = configFile;
		this.id = id;
		this.symbols = symbolList;
	}

	void setSymbolList(Iterable<String> symbolList) {
		this.symbols = symbolList; 
	}

	void addParam(IParameter<?> param) {
		params.put(param.getID(), param);
	}
	void addActivity(IActivity activity) 
	{
		// Only the concrete Activity class gets the back-link to this environment; other IActivity
		// implementations are stored without it.
		if (activity instanceof Activity)
			((Activity) activity).setExecutionEnvironment(this);
		activities.add(activity);
	}

	@Override
	public String getName() 
	{
		return envName;
	}

	@Override
	public String getDescription() 
	{
		return description;
	}

	@Override
	public String getConfigFile() 
	{
		return configFile;
	}

	@Override
	public Iterable<IActivity> getActivities() 
	{
		return activities;
	}

	@Override
	public Iterable<IParameter<?>> getParameters() 
	{
		return params.values();
	}

	public String getId() 
	{
		return id;
	}
	
	@Override
	public Iterable<String> getSymbolList()
	{
		return symbols;
	}
	
	/*package*/ void setConfigFile(String configFile)
	{
		this.configFile = configFile;
	}
	
	@Override
	public boolean applyToolkitFilters(Collection<String> filters)
	{
		// An empty filter collection, or one whose strings are all empty, skips pruning entirely;
		// a null element would throw inside filterSetIsEmpty.
		if (!filterSetIsEmpty(filters)) {
			// remove any activities not associated with any of the filters
			for (Iterator<IActivity> it = activities.iterator(); it.hasNext();)
			{
				IActivity activity = it.next();
				Collection<String> activityToolkits = activity.getToolkits();
				
				boolean activityFilteredIn = false;
				// Keeps the activity if any filter, including an empty string, is among its
				// toolkits; e.g. filters ["", "a"] keep an activity with toolkits ["a", "b"] and
				// drop one with only ["c"].
				for (String filter : filters) {
					if (activityToolkits.contains(filter)) {
						activityFilteredIn = true;
						break;
					}
				}
				if (!activityFilteredIn) {
					it.remove();
				}
			}
		}
		
		// Reports whether any activity is left, even when no filtering was done.
		return !activities.isEmpty();
	}

	private boolean filterSetIsEmpty(Collection<String> filters) {
		for (String string : filters) {
			if (!string.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public void validateFeatures(String manufacturer, String platform, String project)
			throws ConfigDatabaseException
	{
		// Stops at the first activity whose check throws; later activities are not checked.
		for (IActivity activity : getActivities()) {
			activity.validateFeatures(manufacturer, platform, project,
					this.getName());
		}
	}
}
