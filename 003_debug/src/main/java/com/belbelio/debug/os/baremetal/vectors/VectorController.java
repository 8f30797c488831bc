/*
 * Turns the connection's list of available vectors into VectorSignal objects, each backed by a
 * breakpoint that uses the vector's break condition, and registers them with the connection's
 * signal control. initVectors builds one signal per vector, reads its initial stop state from the
 * connection properties and creates its breakpoint. Every breakpoint made is recorded, so
 * cleanupVectors can delete them all and empty the list. A vector whose breakpoint cannot take its
 * condition is left unregistered.
 */
package com.belbelio.debug.os.baremetal.vectors;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.signals.ISignalControl;
import com.belbelio.debug.core.interfaces.signals.ISignalPrinter;
import com.belbelio.debug.core.interfaces.signals.IVectorInformation;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IMessage;

import java.util.ArrayList;
import java.util.List;

public class VectorController
{
	private static final Log log = LogFactory.getLog(VectorController.class);
	private final IConnection connection;
	/**
	 * Every breakpoint added through addVectorBreakpoint, in creation order; emptied by
	 * cleanupVectors.
	 */
	private final List<IBreakpoint> vectorBreakpoints = new ArrayList<IBreakpoint>();

	public VectorController(IConnection connection)
	{
		this.connection = connection;
	}

	public void initVectors(final ConnectionProperties properties, IExecutionContext execContext)
			throws DebugException
	{
		try
		{
			final List<IVectorInformation> vectors = this.connection.getVectorSupport().listAvailableVectors();

			for(final IVectorInformation signalInfo : vectors)
			{
				try
				{
					// The same flag decides both whether a message is printed and whether
					// execution stops on the vector.
					boolean flag = checkSet(properties, signalInfo.getInitialStopState());
					final VectorSignal signal = createSignal(signalInfo.getName(), signalInfo.getDescription(), flag,
							flag, signalInfo.getBreakpointCondition(), signalInfo.getSignalPrinter(),
							execContext);
					this.registerVectorSignals(signal, execContext);
				}
				catch(BreakpointException e)
				{
					// A breakpoint failure skips only this vector; the remaining vectors are still set up.
					log.debug(e.getFormattedMessage(), e);
				}
			}
		}
		catch(FeatureNotSupportedException e)
		{
			// Vector control not supported on this target
		}
		catch(BreakpointException e)
		{
			// A breakpoint failure outside a single vector's setup ends vector initialisation.
			log.debug(e.getFormattedMessage(), e);
		}
	}

	/**
	 * True only when props is non-null, holds the key and its value is true; null properties or a
	 * missing key give false, so such vectors start out not stopping.
	 */
	private boolean checkSet(final ConnectionProperties props, final PropertyKey<Boolean> prop) throws DebugException
	{
		if(props != null && props.contains(prop) && (props.getProperty(prop)))
		{
			return true;
		}
		return false;
	}

	private void registerVectorSignals(final VectorSignal signal, final IExecutionContext execContext)
			throws DebugException
	{
		final SignalProperties props = signal.getProperties();
		// A signal without a break condition gets no breakpoint and is not registered.
		if(!props.contains(SignalProperties.BREAK_CONDITION))
		{
			return;
		}
		final PropertyKey<Object> breakCondition = props.getProperty(SignalProperties.BREAK_CONDITION);
		final ISignalControl control = this.connection.getSignalControl();
		final boolean enabled = signal.stopOnSignal();
		final IBreakpoint vectorBp = this.addVectorBreakpoint(breakCondition, enabled, execContext);

		// Null means the target's breakpoint offered no matching condition, and the signal is then
		// dropped without registration.
		if(vectorBp == null)
		{
			return;
		}

		// The stop flag was stored in createSignal before any breakpoint existed, so attaching the
		// breakpoint now applies it: enable when stopping, disable otherwise. Registration follows
		// so the registered signal already has its breakpoint in the right state.
		signal.setVectorBreakpoint(vectorBp, execContext);
		control.registerSignal(signal);
	}

	private VectorSignal createSignal(final String id, final IMessage description, final boolean message,
			final boolean stop, final PropertyKey<Object> breakProp, final ISignalPrinter printer,
			IExecutionContext execContext) throws PropertyException, DebugException
	{
		// description.format() renders the message once, and the signal keeps only the formatted
		// text.
		final VectorSignal signal = new VectorSignal(id, description.format());

		signal.setStopOnSignal(stop, execContext);
		final SignalProperties props = signal.getProperties();
		props.setProperty(SignalProperties.PRINT_MESSAGE, message);
		props.setProperty(SignalProperties.BREAK_CONDITION, breakProp);

		// Without a printer, the filter falls back to a generic message built from the signal id.
		if(printer != null)
		{
			props.setProperty(SignalProperties.SIGNAL_PRINTER, printer);
		}

		return signal;
	}

	public IBreakpoint addVectorBreakpoint(final PropertyKey<Object> breakpointCondition, final boolean enabled,
			IExecutionContext execContext) throws BreakpointException, DebugException
	{
		final IBreakpoint bp = this.createBreakpoint(breakpointCondition, execContext);

		// Only breakpoints that received their condition are tracked; a null result was already
		// deleted by createBreakpoint.
		if(bp != null)
		{
			this.vectorBreakpoints.add(bp);
		}

		return bp;
	}

	public void cleanupVectors(IExecutionContext execContext) throws BreakpointException, DebugException
	{
		if(this.vectorBreakpoints != null)
		{
			// delete all vector breakpoints
			DebugException failure = null;
			for(final IBreakpoint breakpoint : this.vectorBreakpoints)
			{
				// A failing delete does not stop the later ones; the first failure is rethrown
				// once the list is emptied.
				try
				{
					this.connection.getBreakpointControl().deleteBreakpoint(breakpoint, execContext);
				}
				catch(DebugException e)
				{
					failure = failure == null ? e : failure;
				}
			}
			this.vectorBreakpoints.clear();
			if(failure != null)
			{
				throw failure;
			}
		}
	}

	private IBreakpoint createBreakpoint(PropertyKey<?> breakpointCondition, IExecutionContext execContext)
			throws BreakpointException, DebugException
	{
		final IBreakpointControl bpControl = this.connection.getBreakpointControl();
		// The breakpoint is created first so that its available conditions can be queried.
		final IBreakpoint bp = bpControl.createBreakpoint(execContext);

		final IBreakpointCondition<?> condition = bp.findAvailableCondition(breakpointCondition);

		if(condition == null)
		{
			// Deleting here stops a breakpoint that lacks the vector's condition from being left
			// on the target.
			bpControl.deleteBreakpoint(bp, execContext);
			return null;
		}

		final List<IBreakpointCondition<?>> conditions = new ArrayList<IBreakpointCondition<?>>();
		conditions.add(condition);
		// Exactly one condition, the vector's, is selected; the filter later finds it again with
		// findSelectedCondition.
		bp.selectConditions(execContext, conditions);
		

		return bp;
	}

}
