/*
 * Declares instruction-counting queries over one or many address ranges in a given execution
 * context.
 */
package com.belbelio.debug.service.decode;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.IDebugServiceProvider;

import java.util.Collection;

/**
 * Service to decode / interrogate instructions
 */
public interface IDecodeService extends IDebugServiceProvider {
	
	public long countInstructionsInRange(IExecutionContext execContext, IAddressRange range) throws DebugException;
	
	/**
	 * Counts over several ranges together; DecodeService adds up the per-range counts and returns
	 * 0 for an empty collection.
	 */
	public long countInstructionsInRanges(IExecutionContext execContext, Collection<? extends IAddressRange> ranges) throws DebugException;
}
