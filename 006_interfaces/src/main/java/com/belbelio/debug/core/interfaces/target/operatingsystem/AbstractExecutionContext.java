/*
 * Base for execution contexts holding a fixed operating-system identifier, kind and name, with a
 * property set created on first use. Identity is kind, then identifier: compareTo orders by both,
 * equals relies on compareTo, and hashCode mixes the same two values, so equal contexts hash
 * alike.
 */
package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;

/**
 * Convenience abstraction for implementations of {@link IExecutionContext}.
 */
public abstract class AbstractExecutionContext implements IExecutionContext {
	private final long id;
	private final String name;
	private final ExecutionContextKind kind;
	private ExecutionContextProperties properties;

	protected AbstractExecutionContext(long id, ExecutionContextKind kind,
			String name) {
		this.id = id;
		this.kind = kind;
		this.name = name;
	}
	
	public long getIdentifier() {
		return this.id;
	}

	public ExecutionContextKind getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	public int getDebuggerIdentifier() throws DebugException {
		return getContextProperties().getDebuggerIdentifier();
	}

	public ExecutionContextProperties getContextProperties() {
		// Created on the first call, so later calls return the same property set.
		if(properties == null) properties = new ExecutionContextProperties();
		return properties;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits of the identifier into the low ones before mixing in the kind.
		return ((int) (id ^ (id >>> 32))) ^ getKind().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj instanceof IExecutionContext) {
			return compareTo((IExecutionContext)obj) == 0;
		}
		return false;
	}
	
	public int compareTo(IExecutionContext o) {
		
		// Kind decides first by enum order, so CORE sorts before USER_THREAD whatever the
		// identifiers.
		int result = getKind().compareTo(o.getKind());
		
		if (result != 0) return result;
		
		final long b = o.getIdentifier();
		 
		return ((this.id > b) ? +1 : ((this.id < b) ? -1 : 0));
	}

	public boolean isActiveContext() throws PropertyException, DebugException {
		return true;
	}
}
