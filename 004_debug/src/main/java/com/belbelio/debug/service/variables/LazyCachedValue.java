package com.belbelio.debug.service.variables;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * A lazily cached value. The value is fetched via a task. The cached
 * value can be invalidated by the clear method.
 * 
 * @param <T> The cached type where caching is optional.
 *   
 */
public class LazyCachedValue<T> {
	/**
	 * Without caching, the task runs on every getValue call. In that case evaluated only records
	 * that a fetch has succeeded, which toString relies on.
	 */
	private boolean caching;
	private boolean evaluated = false;
	private IEngineTask<DebugException, T> task;
	private T value;

	/**
	 * Constructs a LazyCachedValue object without caching.
	 * 
	 * @param task The task to use to fetch the result
	 */
	public LazyCachedValue(final IEngineTask<DebugException, T> task) {
		this(false, task);
	}
	
	/**
	 * Constructs a LazyCachedValue object with optional caching.
	 * 
	 * @param caching True if caching is allowed. False to fetch the value on every call.
	 * @param task The task to use to fetch the result
	 */
	public LazyCachedValue(final boolean caching, final IEngineTask<DebugException, T> task) {
		super();
		this.task = task;
		this.caching = caching;
		this.value = null;
	}

	/**
	 * Retrieves the value. This will be cached if caching was set, otherwise it is retrieved on every call.
	 * 
	 * @param connection The connection to send the task over.
	 * @return The value
	 * @throws DebugException
	 */
	public T getValue(final IConnection connection) throws DebugException {
		// A failed fetch is logged and rethrown, leaving value and evaluated unchanged, so the
		// next call tries again.
		if (!caching || !evaluated) {
			try {
				value = connection.execute(task);
				evaluated = true;
			} catch (DebugException de) {
				AbstractValue.log.debug(de);
				throw de;
			}
		}
		return value;
	}

	/**
	 * Invalidates the cached value so that the next call fetches it again.
	 */
	public void clearCachedValue() {
		// Only the flag is reset and the old value object stays referenced. toString reports "not
		// yet evaluated" until the next successful fetch.
		this.evaluated = false;
	}
	
	@Override
	public String toString() {
		if (!evaluated)
			return "LazyCachedValue (not yet evaluated)"; //$NON-NLS-1$
		
		return value.toString();
	}
	
}
