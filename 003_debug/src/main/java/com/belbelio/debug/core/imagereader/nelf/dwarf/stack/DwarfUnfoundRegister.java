/*
 * Represents a register that a DWARF register number names but that the target's register context
 * does not have, so a rules row can still refer to it by name. It carries only a name. Size,
 * fields and every value read or write throw RegisterNotFoundException; its location is empty, its
 * address is null and clearing the cache does nothing. Ordering and equality compare name strings,
 * so it equals any IRegister that has the same name.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.stack;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterField;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

public class DwarfUnfoundRegister implements IRegister {

	private final IRegisterName name;
	private final RegisterProperties properties;
	
	public DwarfUnfoundRegister(String name) {
		this.name = new BaseRegisterName(name);
		// Properties come from the no-argument RegisterProperties constructor and are not changed
		// anywhere in this class.
		this.properties = new RegisterProperties();
	}
	
	public IRegisterName getName() {
		return name;
	}

	public List<IRegisterField> getFields() throws RegisterNotFoundException {
		throw new RegisterNotFoundException(Messages.NO_SUCH_REGISTER.format(name), name);
	}

	public RegisterProperties getProperties() throws DebugException, RegisterException {
		return properties;
	}

	public int getSize() throws RegisterNotFoundException {
		throw new RegisterNotFoundException(Messages.NO_SUCH_REGISTER.format(name), name);
	}

	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException {
		throw new RegisterNotFoundException(Messages.NO_SUCH_REGISTER.format(name), name);
	}

	public long getValueAsLong(IExecutionContext execContext) throws DebugException, RegisterException {
		throw new RegisterNotFoundException(Messages.NO_SUCH_REGISTER.format(name), name);
	}

	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException {
		throw new RegisterNotFoundException(Messages.NO_SUCH_REGISTER.format(name), name);
	}

	public void setValueAsLong(IExecutionContext execContext, long value) throws DebugException, RegisterException {
		throw new RegisterNotFoundException(Messages.NO_SUCH_REGISTER.format(name), name);
	}

	public String registerLocation() {
		return "";
	}

	public IAddress registerAddress() throws DebugException {
		return null;
	}

	public void clearCachedValue(IExecutionContext execContext) {
	}

	/**
	 * Compares name strings only, so it sorts among real registers by name.
	 */
	public int compareTo(IRegister o) {
		return name.getName().compareTo(o.getName().getName());
	}

	public boolean equals(Object o) {
		if ( o instanceof IRegister )
		{
			return(compareTo((IRegister)o) == 0);
		}
		return(false);
	}

	public int hashCode() {
		return getName().hashCode();
	}

}
