package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The breakpoint control for the DummyConnection. DummyConnections will create DummyBreakpoints
 * which do nothing except return the conditions they were created with. They are treated like
 * unsupported breakpoints, in that they do nothing visible.
 */
public class DummyBreakControl implements IBreakpointControl {
	
	/** A list of breakpoints in this object. */
	protected List<IBreakpoint> breakPoints = new ArrayList<IBreakpoint>();
	
	/**
	 * This is null when the object is built with the no-argument constructor. Breakpoints then get
	 * the fixed condition set of DummyBreakpoint() rather than the target's capabilities.
	 */
	private IConnectionPrivateImplementation connection;
	
	/**
	 * Create a new DummyBreakControl object.
	 * @param connection The parent connection.
	 */
	public DummyBreakControl(IConnectionPrivateImplementation connection) {
		this.connection = connection;
	}
	
	/**
	 * Create a new DummyBreakControl object.
	 */
	public DummyBreakControl() {
		
	}
	
	@Override
	public IBreakpoint createBreakpoint(IExecutionContext execContext) throws DebugException, BreakpointException {
		IBreakpoint point;
		if(connection == null)
			point = new DummyBreakpoint();
		else
			point = new DummyBreakpoint(connection, execContext);
		// The breakpoint is tracked here, so listBreakpoints returns it and deleteBreakpoint can
		// remove it.
		breakPoints.add(point);
		return point;
	}
	
	@Override
	public void deleteBreakpoint(IBreakpoint breakpoint, IExecutionContext execContext) throws DebugException, BreakpointException {
		// This removes the first equal element and does nothing if the breakpoint is not tracked.
		breakPoints.remove(breakpoint);
	}
	
	@Override
	public List<IBreakpoint> listBreakpoints() throws DebugException {
		// A read-only snapshot, as the engine's connection gives: callers delete breakpoints while
		// they walk the list.
		return Collections.unmodifiableList(new ArrayList<IBreakpoint>(breakPoints));
	}
	
	@Override
	public IBreakpoint createInstructionBreakpoint(IExecutionContext execContext, IAddress address, IInstructionSet instructionSet)
			throws DebugException, BreakpointException {
		IBreakpoint breakpoint =  createBreakpoint(execContext);
		// The result is null when the breakpoint does not offer SOFTWARE_EXECUTION_ADDRESS. With a
		// connection, that depends on the keys held by the target's breakpoint support.
		IBreakpointCondition<IAddress> condition = breakpoint.findAvailableCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
		condition.setValue(address);
		List<IBreakpointCondition<?>> conditions = new ArrayList<>();
		conditions.add(condition);
		// Selecting moves the condition out of the available list, so it must be found before it
		// is selected.
		breakpoint.selectConditions(execContext, conditions);
		breakpoint.enable(execContext);
		return breakpoint;
	}

	/**
	 * Create a new breakpoint that is not tracked.
	 * @param execContext The execution context to set the breakpoint in.
	 * @return The breakpoint which has been created.
	 * @throws DebugException 
	 * @throws BreakpointException 
	 */
	public IBreakpoint createUntrackedBreakpoint(IExecutionContext execContext) throws DebugException, BreakpointException {
		IBreakpoint point;
		if(connection == null)
			point = new DummyBreakpoint();
		else
			point = new DummyBreakpoint(connection, execContext);

		// The breakpoint is never added to breakPoints, so listBreakpoints does not show it and
		// deleteBreakpoint leaves the list unchanged.
		return point;
	}
	
	/**
	 * Collects the command line options of the target connection, target abstraction and
	 * operating system abstraction.
	 * @return The combined list of breakpoint options.
	 */
	public List<IBreakpointOption<?>> listBreakpointOptions() throws FeatureNotSupportedException, DebugException {
		// Options are gathered in a fixed order: target connection, then target abstraction, then
		// operating system abstraction. Duplicates are kept. This method needs a connection.
		List<IBreakpointOption<?>> options = new ArrayList<IBreakpointOption<?>>();
		options.addAll(connection.getTargetConnection().getBreakpointSupport().listCommandLineOptions());
		options.addAll(connection.getTargetAbstraction().getBreakpointSupport().listCommandLineOptions());
		options.addAll(connection.getOperatingSystemAbstraction().getBreakpointSupport().listCommandLineOptions());
		return options;
	}
	
}
