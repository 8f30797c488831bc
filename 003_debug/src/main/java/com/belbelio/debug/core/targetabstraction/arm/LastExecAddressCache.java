/*
 * Caches the last execution address for each execution context, first in lazy form and resolved
 * only when it is first read. put fills the lazy map. get moves the entry into the resolved map,
 * and later calls return that value until another put.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.ILazyableAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LastExecAddressCache
{
	private final Map<IExecutionContext, ILazyableAddress> lastLazyExecutionAddress = new HashMap<IExecutionContext, ILazyableAddress>();
	private final Map<IExecutionContext, IAddress> lastExecutionAddress = new HashMap<IExecutionContext, IAddress>();

	public void put(IExecutionContext exec, ILazyableAddress addr)
	{
		this.lastLazyExecutionAddress.put(exec, addr);
	}

	public IAddress get(IExecutionContext exec) throws DebugException
	{
		// The lazy entry is removed before it is resolved, so if getAddress throws, later calls
		// return the previously resolved address, or null.
		ILazyableAddress lazy = this.lastLazyExecutionAddress.remove(exec);
		if (lazy != null)
		{
			IAddress result = lazy.getAddress();
			this.lastExecutionAddress.put(exec, result);
			return result;
		}
		return this.lastExecutionAddress.get(exec);
	}
	
	public void clear()
	{
		this.lastLazyExecutionAddress.clear();
		this.lastExecutionAddress.clear();
	}
	
	public void remove(IExecutionContext execContext)
	{
		this.lastLazyExecutionAddress.remove(execContext);
		this.lastExecutionAddress.remove(execContext);
	}
	
	public void clearMissing(Set<IExecutionContext> currentContexts)
	{
		// retainAll on a key set removes the matching map entries, dropping contexts that are not
		// in the given set.
		this.lastLazyExecutionAddress.keySet().retainAll(currentContexts);
		this.lastExecutionAddress.keySet().retainAll(currentContexts);
	}
}
