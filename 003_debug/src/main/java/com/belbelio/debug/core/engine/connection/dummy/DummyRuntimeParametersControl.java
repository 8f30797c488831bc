package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.connection.IRuntimeParametersControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.HashMap;
import java.util.Map;

/**
 * String properties stored in one map for all execution contexts.
 */
public class DummyRuntimeParametersControl implements IRuntimeParametersControl {

	private Map<PropertyKey<String>, String> props;

	public DummyRuntimeParametersControl() {
		// HashMap allows a null key and null values.
		props = new HashMap<>();
	}

	/**
	 * Checks the shared map, with no execution context involved.
	 */
	public boolean contains(PropertyKey<String> key) throws DebugException, PropertyException {
		return props.containsKey(key);
	}

	@Override
	public String getProperty(IExecutionContext execContext, PropertyKey<String> key) throws DebugException,
			PropertyException {
		// treat execution context arguments as global
		// It would be better to store these in the execution context and make
		// them separate per execution context
		return props.get(key);
	}

	/**
	 * The execution context is not used, so a value set for one context is seen by all of them.
	 */
	public void setProperty(IExecutionContext execContext, PropertyKey<String> key,
			String value) throws DebugException, PropertyException {
		// treat execution context arguments as global
		// It would be better to store these in the execution context and make
		// them separate per execution context
		props.put(key, value);
	}
}
