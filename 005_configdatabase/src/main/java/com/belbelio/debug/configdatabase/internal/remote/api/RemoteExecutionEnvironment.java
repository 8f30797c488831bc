/*
 * Execution environment record from the remote database, adapted to IExecutionEnvironment.
 * postFetched resolves activity ids through the debug service into a set of activities and builds
 * the parameters with ParameterHelper; both sets are null until it runs. applyToolkitFilters then
 * prunes that activity set in place, so the filtering carries over to later getActivities calls.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.interfaces.IActivity;
import com.belbelio.debug.configdatabase.interfaces.IExecutionEnvironment;
import com.belbelio.debug.configdatabase.interfaces.IParameter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RemoteExecutionEnvironment extends RemoteObject implements IExecutionEnvironment {

	@SerializedName("name")
	private RemoteTranslation dbName;
	
	@SerializedName("description")
	private RemoteTranslation dbDescription;
	
	@SerializedName("activities")
	private int[] activityIds;
	
	@SerializedName("parameters")
	private int[] parameterIds;
	
	@SerializedName("fileParameters")
	private int[] fileParameterIds;
	
	private Set<IActivity> activityCache;
	private Set<IParameter<?>> params;
	
	@Override
	public void postFetched() throws RemoteConfigDatabaseException {
		activityCache = new HashSet<>();
		// The JSON has to provide "activities", since a null array throws a NullPointerException
		// here. Ids the service returns null for are skipped.
		for (int id : activityIds) {
			IActivity activity = getApi().getDebugService().getActivity(id);
			if (activity != null) {
				activityCache.add(activity);
			}
		}
		
		params = ParameterHelper.getParameters(getApi(), parameterIds, fileParameterIds);
	}
	
	@Override
	public String getName() {
		return dbName.getValue("en");
	}

	@Override
	public String getDescription() {
		return dbDescription.getValue("en");
	}

	@Override
	public String getConfigFile() {
		return null;
	}

	@Override
	public Iterable<String> getSymbolList() {
		return new ArrayList<>();
	}

	@Override
	public Iterable<IActivity> getActivities() {
		return activityCache;
	}

	@Override
	public Iterable<IParameter<?>> getParameters() {
		return params;
	}

	/**
	 * Keeps only activities whose toolkits contain at least one filter. With filters ["a","b"], an
	 * activity with toolkits ["b"] stays and one with ["c"] is removed. If every filter string is
	 * empty, nothing is removed. Returns whether any activity remains.
	 */
	@Override
	public boolean applyToolkitFilters(Collection<String> filters) {
		if (!filterSetIsEmpty(filters)) {
			Iterator<IActivity> it = activityCache.iterator();
			while (it.hasNext()) {
				boolean activityFilteredIn = false; 
				IActivity activity = it.next();
				Collection<String> activityToolkits = activity.getToolkits();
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
	
		return !activityCache.isEmpty();
	}
	
	/**
	 * True for an empty collection as well as for one holding only empty strings.
	 */
	private boolean filterSetIsEmpty(Collection<String> filters) {
		for (String filter : filters) {
			if (!filter.isEmpty()) {
				return false;
			}
		}
		return true;
	}

}
