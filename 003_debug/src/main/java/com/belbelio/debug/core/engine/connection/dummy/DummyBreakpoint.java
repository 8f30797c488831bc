/*
 * Holds a breakpoint's conditions in two lists, available and selected, plus an enabled flag,
 * without touching any target. The no-argument constructor fills the available list itself, while
 * the connection constructor lets the target connection's breakpoint support add conditions
 * through addCondition. Callers look up a condition with findAvailableCondition, set its value and
 * move it to the selected list with selectConditions, and deselectConditions moves it back.
 * Enabling and disabling change only the flag.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointProperties;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.BreakpointCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * A DummyBreakpoint holds conditions but does nothing. It will accept the conditions passed in to it
 * but does not check them or do anything with them.
 */
public class DummyBreakpoint implements IBreakpoint {
	
	/** The properties of this breakpoint. */
	private BreakpointProperties properties = new BreakpointProperties();
	/** The list of available conditions. */
	private List<IBreakpointCondition<?>> availableConditions = new ArrayList<IBreakpointCondition<?>>();
	/** The list of selected conditions. */
	private List<IBreakpointCondition<?>> selectedConditions = new ArrayList<IBreakpointCondition<?>>();
	/** The state of this breakpoint. */
	private boolean enabled = false;
	
	/**
	 * Constructs a DummyBreakpoint.
	 * @throws DebugException 
	 */
	public DummyBreakpoint() throws DebugException {
		//Add all possible conditions so the ones that are being selected can actually be.
		addCondition( new BreakpointCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS, null));
		// Each condition starts with a null value, which a caller sets after
		// findAvailableCondition returns it.
		addCondition( new BreakpointCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS, null));
		addCondition( new BreakpointCondition(BreakpointConditions.DATA_ACCESS_ADDRESS, null));
		addCondition( new BreakpointCondition(BreakpointConditions.DATA_READ_ADDRESS, null));
		addCondition( new BreakpointCondition(BreakpointConditions.DATA_WRITE_ADDRESS, null));
		addCondition( new BreakpointCondition(BreakpointConditions.DATA_LENGTH_BITS, null));
		addCondition( new BreakpointCondition(BreakpointConditions.EXEC_CONTEXTS, null));
		addCondition( new BreakpointCondition(BreakpointConditions.INSTRUCTION_SET, null));
	}

	/**
	 * Constructs a DummyBreakpoint.
	 * @throws DebugException 
	 */
	public DummyBreakpoint(IConnectionPrivateImplementation connection, IExecutionContext execContext) throws DebugException {
		// The field initialisers have already created both empty lists, so addCapabilities can
		// call addCondition on this object while it is still being constructed; which conditions
		// appear depends wholly on that support.
		connection.getTargetConnection().getBreakpointSupport().addCapabilities(execContext, this);
	}
	
	@Override
	public void deselectConditions(IExecutionContext execContext, List<IBreakpointCondition<?>> conditions) throws DebugException {
		// Conditions that were never selected are still appended to the available list, and
		// deselecting the same condition twice adds it twice.
		selectedConditions.removeAll(conditions);
		availableConditions.addAll(conditions);
	}

	@Override
	public void disable(IExecutionContext execContext) throws DebugException, BreakpointException {
		// Only the flag changes here and in enable; nothing reaches the target and the execution
		// context is ignored.
		enabled = false;
	}

	@Override
	public void enable(IExecutionContext execContext) throws DebugException, BreakpointException {
		enabled = true;
	}

	@Override
	public void selectConditions(IExecutionContext execContext, List<IBreakpointCondition<?>> conditions) throws DebugException {
		// removeAll drops every equal entry from the available list, so a selected condition can
		// no longer be found by findAvailableCondition; a condition that was never available is
		// still added as selected.
		selectedConditions.addAll(conditions);
		availableConditions.removeAll(conditions);
	}

	/**
	 * Adds a breakpoint condition to the available list.
	 * @param condition The condition to add.
	 */
	@Override
	public <T> void addCondition(IBreakpointCondition<T> condition) throws DebugException, PropertyException {
		availableConditions.add(condition);
	}
	
	@Override
	public <T> IBreakpointCondition<T> findAvailableCondition(PropertyKey<T> key) throws DebugException {
		IBreakpointCondition<T> availableCondition = null;
		// The loop does not stop at the first match, so when two conditions share a key the last
		// in list order is returned; null comes back when none has the key.
		for (IBreakpointCondition<?> condition : availableConditions) {
			if(condition.getKey().equals(key)) {
				// The unchecked cast holds only while each condition's value type matches its
				// key's type parameter.
				@SuppressWarnings("unchecked")
				IBreakpointCondition<T> lambda = (IBreakpointCondition<T>) condition;
				availableCondition = lambda;
			}
		}
		return availableCondition;
	}

	@Override
	public <T> IBreakpointCondition<T> findSelectedCondition(PropertyKey<T> key) throws DebugException {
		IBreakpointCondition<T> selectedCondition = null;
		// Same search over the selected list: the last match wins, null if none.
		for (IBreakpointCondition<?> condition : selectedConditions) {
			if(condition.getKey().equals(key)) {
				@SuppressWarnings("unchecked")
				IBreakpointCondition<T> lambda = (IBreakpointCondition<T>) condition;
				selectedCondition = lambda;
			}
		}
		return selectedCondition;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public BreakpointProperties getBreakpointProperties() {
		return properties;
	}

	@Override
	public List<IBreakpointCondition<?>> listAvailableConditions() throws DebugException {
		// The live list is returned, so a caller that changes it changes this breakpoint's
		// available conditions; listSelectedConditions does the same.
		return availableConditions;
	}

	/**
	 * @return The list of selected conditions.
	 */
	public List<IBreakpointCondition<?>> listSelectedConditions() throws DebugException {
		return selectedConditions;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Breakpoint [");
		// The separator is empty before the first condition, giving for example "Breakpoint [a,
		// b]", or "Breakpoint []" when nothing is selected.
		String seperator = "";
		for(IBreakpointCondition<?> condition : selectedConditions) {
			builder.append(seperator);
			builder.append(condition);
			seperator = ", ";
		}
		builder.append("]");
		return builder.toString();
	}

}
