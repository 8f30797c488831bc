/*
 * Counts decoded instructions across address ranges by running one engine task on the proxy's
 * connection. That task asks the connection's decoder for the count in each range and adds them
 * up. The single-range form wraps its range in a one-element list and reuses the multi-range path.
 */
package com.belbelio.debug.service.decode;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDecoder;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;

import java.util.Collection;
import java.util.Collections;

public class DecodeService implements IDecodeService {

	private final DebugServiceProxy proxy;
	
	public DecodeService(DebugServiceProxy proxy){
		this.proxy = proxy;
	}

	@Override
	public long countInstructionsInRange(final IExecutionContext execContext,
			final IAddressRange range) throws DebugException {
		// Delegating means both entry points share one engine task; a range holding 6 instructions
		// returns 6.
		return countInstructionsInRanges(execContext, Collections.singletonList(range));
	}

	@Override
	public long countInstructionsInRanges(final IExecutionContext execContext,
			final Collection<? extends IAddressRange> ranges) throws DebugException {
		
		final IConnection connection = this.proxy.getConnection();
				
		Long result = connection.execute(new IEngineTask<DebugException, Long>(){

			@Override
			public Long run() throws DebugException {
				// An empty range collection leaves the count at 0; ranges holding 3 and 5
				// instructions give 3 + 5 = 8.
				long count = 0;
				IInstructionDecoder decoder = connection.getDecoder();
				
				for(IAddressRange range : ranges){					
					count += decoder.getNumberOfInstructions(execContext, range);
				}
				
				return count;
			}});
				
		return result;
	}

	@Override
	public IDebugService getDebugService() {
		return proxy.getDebugService();
	}

}
