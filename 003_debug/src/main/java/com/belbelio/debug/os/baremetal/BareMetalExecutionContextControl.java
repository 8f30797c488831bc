/*
 * Holds a fixed list of execution contexts, read from the connection once when the object is
 * built, and answers every query from that snapshot.
 */
package com.belbelio.debug.os.baremetal;

import com.belbelio.debug.core.engine.execution.AbstractExecutionContextControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BareMetalExecutionContextControl extends AbstractExecutionContextControl
{
	/**
	 * Filled only in the constructor, so contexts that appear or end on the target later are not
	 * reflected.
	 */
	private final List<IExecutionContext> executionContexts = new ArrayList<IExecutionContext>();

	public BareMetalExecutionContextControl(IConnection connection) throws DebugException
	{
		super(connection);

		try
		{
			// A connection that cannot list contexts leaves the list empty instead of failing
			// construction.
			this.executionContexts.addAll(connection.listActiveExecutionContexts());
		}
		catch(FeatureNotSupportedException e)
		{
			// continue as normal
		}
	}

	@Override
	public List<IExecutionContext> listActiveExecutionContexts() throws DebugException
	{
		return Collections.unmodifiableList(this.executionContexts);
	}

	@Override
	public boolean isExecutionContextTerminated(IExecutionContext execContext) throws DebugException
	{
		// Terminated here just means absent from the snapshot, so with an empty list every context
		// counts as terminated.
		return !this.executionContexts.contains(execContext);
	}

}
