package com.belbelio.debug.configdatabase.interfaces;

import java.util.Collection;

public interface IExecutionEnvironment {
	String getName();
    
	String getDescription();
	String getConfigFile();
	Iterable<String> getSymbolList();
	Iterable<IActivity> getActivities();
	Iterable<IParameter<?>> getParameters();

	/**
	 * Given a set of toolkit IDs attempt to modify the list of activities to
	 * only permit known compatible values.
	 *
	 * @return true if no supported activities remain
	 */
	boolean applyToolkitFilters(Collection<String> toolKits);
}
