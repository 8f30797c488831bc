/*
 * Wraps an existing register so it can be handed out as a stack-frame register under a given name.
 * Values, fields, properties, size, location and address are all forwarded unchanged to the
 * wrapped register; only the name belongs to the wrapper. The frames' findRegister methods create
 * these when a register comes from the connection's register context rather than from unwind
 * rules.
 */
package com.belbelio.debug.core.engine.stack;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.AbstractRegister;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Implements a register within a stack frame context
 */
public class StackRegister extends AbstractRegister implements IStackRegister {
	private final IRegister register;
	private final IRegisterName name;

	/**
	 * Package-private, so only classes in this package can create wrappers. The name can differ
	 * from the wrapped register's own name.
	 */
	StackRegister(IRegister register, IRegisterName name) {
		this.register = register;
		this.name = name;
	}

	public boolean registerIsSaved() {
		// TODO: Not yet implemented
		return false;
	}

	@Override
	public String registerLocation() throws DebugException {
		return register.registerLocation();
	}

	@Override
	public IRegisterName getName() {
		// Returns the name given at construction, not the wrapped register's name.
		return name;
	}

	@Override
	public List<IRegisterField> getFields() throws RegisterNotFoundException {
		return register.getFields();
	}

	@Override
	public RegisterProperties getProperties() throws DebugException, RegisterException {
		return register.getProperties();
	}

	@Override
	public int getSize() throws RegisterNotFoundException {
		return register.getSize();
	}

	@Override
	public byte[] getValue(IExecutionContext executionContext) throws DebugException, RegisterException {
		// Reads go straight to the wrapped register for the given execution context, with no value
		// held in the wrapper.
		return register.getValue(executionContext);
	}

	@Override
	public long getValueAsLong(IExecutionContext executionContext) throws DebugException, RegisterException {
		return register.getValueAsLong(executionContext);
	}

	@Override
	public void setValue(IExecutionContext executionContext, byte[] value) throws DebugException, RegisterException {
		// Writes go to the wrapped register as well, so they affect whatever that register stands
		// for in the execution context.
		register.setValue(executionContext, value);
	}

	@Override
	public void setValueAsLong(IExecutionContext executionContext, long value) throws DebugException, RegisterException {
		register.setValueAsLong(executionContext, value);
	}

	@Override
	public String toString() {
		// Prints the wrapper name, then the wrapped name. For example, a wrapper named A over a
		// register named B prints "A=B".
		return getName().getName() + "=" + register.getName().getName();
	}

	@Override
	public void clearCachedValue(IExecutionContext executionContext) {
		// Any cached value lives in the wrapped register, so clearing is passed on to it.
		register.clearCachedValue(executionContext);
	}

	@Override
	public IAddress registerAddress() throws DebugException {
		return register.registerAddress();
	}
}
