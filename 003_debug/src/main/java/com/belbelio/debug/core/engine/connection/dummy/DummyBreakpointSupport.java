/*
 * Supplies breakpoint capabilities without acting on a target: set and clear do nothing, and the
 * work is in addCapabilities, which gives a breakpoint one null-valued condition per supported
 * key. The supported keys start as nine built-in conditions and change through
 * addAvailableCondition and removeAvailableCondition. Options added with addCommandOption are
 * listed read-only and also yield conditions when their key is supported. Changes to keys or
 * options reach only breakpoints whose capabilities are added afterwards.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.BreakpointCondition;
import com.belbelio.text.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Capabilities of the DummyBreakpointSupport.
 *
 */
public class DummyBreakpointSupport implements IBreakpointSupport {
	
	static class Option {
		final String name;
		final PropertyKey<Integer> key;
		final IMessage message;
		
		Option(
				String name,
				PropertyKey<Integer> key,
				IMessage message) {
			this.name = name;
			this.key = key;
			this.message = message;
		}
	}
	private List<IBreakpointOption<?>> options;
	/**
	 * As a set, adding a key twice or removing an absent key has no effect.
	 */
	private Set<PropertyKey<?>> keys;
	
	/**
	 * Package-private, so only this package constructs it. VM_ID is a default here although the
	 * no-argument DummyBreakpoint constructor does not add that condition.
	 */
	DummyBreakpointSupport() {
		options = new ArrayList<IBreakpointOption<?>>();
		keys = new HashSet<PropertyKey<?>>();
		
		keys.add(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
		keys.add(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
		keys.add(BreakpointConditions.DATA_ACCESS_ADDRESS);
		keys.add(BreakpointConditions.DATA_READ_ADDRESS);
		keys.add(BreakpointConditions.DATA_WRITE_ADDRESS);
		keys.add(BreakpointConditions.DATA_LENGTH_BITS);
		keys.add(BreakpointConditions.EXEC_CONTEXTS);
		keys.add(BreakpointConditions.INSTRUCTION_SET);
		keys.add(BreakpointConditions.VM_ID);
	}

	/**
	 * set and clear are both no-ops, so breakpoints passed here never change the target.
	 */
	@Override
	public void set(IBreakpoint breakPoint, IExecutionContext execContext) throws DebugException {
		/* Do Nothing */
	}

	@Override
	public void clear(IBreakpoint breakPoint) throws DebugException {
		/* Do Nothing */
	}

	@Override
	public List<IBreakpointOption<?>> listCommandLineOptions() {
		// A read-only view over the live list: options added later show up in a view already
		// returned, but callers cannot add through it.
		return Collections.unmodifiableList(options);
	}
	
	/**
	 * Add a keyed command line option.
	 * @param option The command line option to add.
	 */
	public void addCommandOption(IBreakpointOption<?> option) {
		options.add(option);
	}
	
	/**
	 * Add an available condition to test for.
	 * @param key The BreakpointCondition to add.
	 * @see BreakpointConditions
	 */
	public void addAvailableCondition(PropertyKey<?> key) {
		// A key that is neither one of the nine built-ins nor an option's key never reaches a
		// breakpoint, since addCapabilities checks only those.
		keys.add(key);
	}
	
	/**
	 * Remove one of the available conditions.
	 * @param key The BreakpointCondition to remove.
	 * @see BreakpointConditions
	 * @throws DebugException 
	 */
	public void removeAvailableCondition(PropertyKey<?> key) throws DebugException {
		keys.remove(key);
	}

	@Override
	public void addCapabilities(IExecutionContext execContext, IBreakpoint breakPoint) throws DebugException {
		// Keys are checked in this fixed order, which is the order conditions are added; after
		// removeAvailableCondition(SOFTWARE_EXECUTION_ADDRESS), for example, new breakpoints lack
		// that condition and findAvailableCondition returns null for it.
		if(keys.contains(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS)) {
			breakPoint.addCondition(new BreakpointCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS, null));
		}
		if(keys.contains(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS)) {
			breakPoint.addCondition(new BreakpointCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS, null));
		}
		if(keys.contains(BreakpointConditions.DATA_ACCESS_ADDRESS)) {
			breakPoint.addCondition(new BreakpointCondition(BreakpointConditions.DATA_ACCESS_ADDRESS, null));
		}
		if(keys.contains(BreakpointConditions.DATA_READ_ADDRESS)) {
			breakPoint.addCondition(new BreakpointCondition(BreakpointConditions.DATA_READ_ADDRESS, null));
		}
		if(keys.contains(BreakpointConditions.DATA_WRITE_ADDRESS)) {
			breakPoint.addCondition(new BreakpointCondition(BreakpointConditions.DATA_WRITE_ADDRESS, null));
		}
		if(keys.contains(BreakpointConditions.DATA_LENGTH_BITS)) {
			breakPoint.addCondition(new BreakpointCondition(BreakpointConditions.DATA_LENGTH_BITS, null));
		}
		if(keys.contains(BreakpointConditions.EXEC_CONTEXTS)) {
			breakPoint.addCondition(new BreakpointCondition(BreakpointConditions.EXEC_CONTEXTS, null));
		}
		if(keys.contains(BreakpointConditions.INSTRUCTION_SET)) {
			breakPoint.addCondition(new BreakpointCondition(BreakpointConditions.INSTRUCTION_SET, null));
		}
		if(keys.contains(BreakpointConditions.VM_ID)) {
			breakPoint.addCondition(new BreakpointCondition(BreakpointConditions.VM_ID, null));
		}
		for(IBreakpointOption<?> option : options) {
			// An option yields a condition only if its key is also in keys; an option sharing a
			// built-in key gives the breakpoint a second condition with that key.
			if(keys.contains(option.getKey()))
				breakPoint.addCondition(new BreakpointCondition(option.getKey(), null));
		}
	}

}
