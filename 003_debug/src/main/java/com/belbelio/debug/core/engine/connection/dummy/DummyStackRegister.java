/*
 * Nearly every call is passed straight to the wrapped register. This lets a top-level frame hand
 * out live registers as stack registers. Only the text form, equality, hashing and the two
 * stack-specific location queries are shaped here.
 */
package com.belbelio.debug.core.engine.connection.dummy;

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
 * A stack register that delegates to an underlying top-level register. This class allows
 * top-level stack frame support without doing anything more than wrapping registers.
 * <p>
 * Equality is shared between the stack register and the underlying register.
 * <p>
 * No stack unwinding is done, so a register is never reported as saved.
 */
public class DummyStackRegister extends AbstractRegister implements IStackRegister {

	/**
	 * Set once in the constructor. A null value would make each forwarded call throw
	 * NullPointerException.
	 */
	private final IRegister register;

	public DummyStackRegister(IRegister register) {
		this.register = register;
	}

	@Override
	public String toString() {
		return register.toString();
	}

	@Override
	public int hashCode() {
		// Uses the wrapped register's hash, so a wrapper and the register that equals treats it as
		// matching also hash alike.
		return register.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals;
		// There are three cases. The same object is equal. Another wrapper is compared by the
		// registers both wrap. Anything else is compared as if it were the wrapped register, so
		// wrapper.equals(reg) is true whenever the wrapped register equals reg.
		if (obj == this) {
			equals = true;
		} else if (obj instanceof DummyStackRegister) {
			DummyStackRegister dummyStackRegister = (DummyStackRegister) obj;
			equals = register.equals(dummyStackRegister.register);
		} else {
			equals = register.equals(obj);
		}
		return equals;
	}

	@Override
	public IRegisterName getName() {
		return register.getName();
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
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException {
		// Reads and writes act on the live register for the given context, not on a value saved
		// for this frame.
		return register.getValue(execContext);
	}

	@Override
	public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException {
		return register.getValueAsLong(execContext);
	}

	@Override
	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException {
		register.setValue(execContext, value);
	}

	@Override
	public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException {
		register.setValueAsLong(execContext, value);
	}

	@Override
	public void clearCachedValue(IExecutionContext exec_context) {
		register.clearCachedValue(exec_context);
	}

	public boolean registerIsSaved() {
		return false;
	}

	@Override
	public String registerLocation() {
		// The location is the plain name string of the wrapped register, read through its
		// register-name object.
		return register.getName().getName();
	}

	@Override
	public IAddress registerAddress() throws DebugException {
		// Forwarded unchanged, so the address is whatever the wrapped register reports.
		return register.registerAddress();
	}
}
