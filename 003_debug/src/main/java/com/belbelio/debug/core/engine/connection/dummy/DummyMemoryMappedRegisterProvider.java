/*
 * Supplies four 32-bit registers placed at offsets from a base address and adds them to a register
 * table. registerRegisters takes the first register set in the table and creates a new group,
 * named by the group string, under that set's root group. It then fills the group through
 * createRegister, which builds each register over the shared memory access and tags it with that
 * same group name.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;

import java.util.Collections;
import java.util.Iterator;

public class DummyMemoryMappedRegisterProvider implements IRegisterProvider {

	private final IMemoryAccess memoryAccess;
	private final String group;
	private final IAddress baseAddress;

	DummyMemoryMappedRegisterProvider(IMemoryAccess memoryAccess, String group, IAddress baseAddress) {
		this.memoryAccess = memoryAccess;
		this.group = group;
		this.baseAddress = baseAddress;
	}

	@Override
	public IRegisterTable registerRegisters(IRegisterTable registerTable) throws DebugException, RegisterException {
		Iterator<IRegisterSet> iterator = registerTable.listRegisterSets().iterator();
		// Only the first register set is used, and an empty set list makes next() throw
		// NoSuchElementException. The local group hides the String field, so this.group is needed
		// here to reach the name.
		IRegisterGroup group = iterator.next().getRootRegisterGroup().createRegisterGroup(this.group, null);
		// The offsets are 0, 4, 8 and 16 bytes, so Mem4 sits 16 bytes past the base address and
		// not 12.
		group.addRegister(createRegister("Mem1", baseAddress.addOffset(0)));
		group.addRegister(createRegister("Mem2", baseAddress.addOffset(4)));
		group.addRegister(createRegister("Mem3", baseAddress.addOffset(8)));
		group.addRegister(createRegister("Mem4", baseAddress.addOffset(16)));
		return registerTable;
	}

	private IRegister createRegister(String name, IAddress location) throws PropertyException, DebugException {
		IRegister register = new DummyMemoryMappedRegister(name, memoryAccess, location, 32);
		// Here group is the String field, not the local group object from registerRegisters, so
		// each register's groups list holds the single name given to the constructor.
		register.getProperties().setGroups(Collections.singletonList(group));
		return register;
	}

}
