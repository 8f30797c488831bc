/*
 * A named signal for one vector. It owns its property set and, once one is attached, a breakpoint
 * whose enabled state follows the stop-on-signal flag.
 */
package com.belbelio.debug.os.baremetal.vectors;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

public class VectorSignal implements ISignal
{
	private final IFormattedMessage description;
	private final String id;
	private final SignalProperties signalProperties;
	private boolean stopOnSignal = false;
	/**
	 * Null until setVectorBreakpoint; until then setStopOnSignal only records the flag.
	 */
	private IBreakpoint vectorBreakpoint;

	public VectorSignal(final String id, final IFormattedMessage description)
	{
		this.description = description;
		this.id = id;
		this.signalProperties = new SignalProperties();
	}

	public IFormattedMessage getDescription()
	{
		return this.description;
	}

	@Override
	public String getId()
	{

		return this.id;
	}

	@Override
	public SignalProperties getProperties()
	{
		return this.signalProperties;
	}

	@Override
	public boolean stopOnSignal()
	{
		return this.stopOnSignal;
	}

	public void setVectorBreakpoint(final IBreakpoint vectorBreakpoint, IExecutionContext execContext) throws DebugException
	{
		this.vectorBreakpoint = vectorBreakpoint;
		// Re-applies the stored flag so the new breakpoint is enabled or disabled to match it.
		this.setStopOnSignal(this.stopOnSignal, execContext);
	}

	public void setStopOnSignal(final boolean stop, IExecutionContext execContext) throws DebugException
	{
		if(this.vectorBreakpoint != null)
		{
			if(stop)
			{
				this.vectorBreakpoint.enable(execContext);
			}
			else
			{
				this.vectorBreakpoint.disable(execContext);
			}
		}
		// Stored after the breakpoint call, so if enable or disable throws, the old flag stays.
		this.stopOnSignal = stop;
	}

	@Override
	public int hashCode()
	{
        return this.id.hashCode();
	}

	@Override
	public boolean equals(final Object o)
	{
		// Equality and hashCode use only the id, so any ISignal with the same id counts as equal,
		// whatever its class or properties.
		if(o != null && o instanceof ISignal)
		{
			return this.id.equals(((ISignal)o).getId());
		}
		return false;
	}

	@Override
	public String toString()
	{
		// Builds text such as "SIGNAL: id , description , properties"; the description part is
		// left out when it is null.
		final StringBuilder b = new StringBuilder();
		b.append("SIGNAL: "); //$NON-NLS-1$
		b.append(this.getId());
		if(this.getDescription() != null)
		{
			b.append(" , "); //$NON-NLS-1$
			b.append(this.getDescription());
		}
		b.append(" , "); //$NON-NLS-1$
		b.append(this.signalProperties.toString());
		return b.toString();
	}

	public boolean canModify()
	{
		// Returns true for every instance.
		return true;
	}
}
