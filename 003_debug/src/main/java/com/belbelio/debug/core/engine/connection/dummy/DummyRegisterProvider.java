/*
 * Fills the root group of a table's first register set with twenty 32-bit core registers: R0 to
 * R15, then SP, LR, PC and CPSR. Each one comes from createCoreRegister as a separate
 * DummyRegister bound to the provider's connection and tagged with the CORE group name. Its values
 * therefore follow the DummyRegister rules, including the running check.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.abstraction.RegisterGroups;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;

import java.util.Collections;
import java.util.Iterator;

public class DummyRegisterProvider implements IRegisterProvider {
	private final IConnection connection;

	public DummyRegisterProvider(IConnection connection) {
		this.connection = connection;
	}

	@Override
	public IRegisterTable registerRegisters(IRegisterTable registerTable) throws DebugException, RegisterException {
		Iterator<IRegisterSet> iterator = registerTable.listRegisterSets().iterator();
		// Only the first set is filled, and if the table lists no sets, next() throws
		// NoSuchElementException.
		IRegisterSet registerSet = iterator.next();
		IRegisterGroup group = registerSet.getRootRegisterGroup();
		group.addRegister(createCoreRegister(ARMRegisterNames.R0));
		group.addRegister(createCoreRegister(ARMRegisterNames.R1));
		group.addRegister(createCoreRegister(ARMRegisterNames.R2));
		group.addRegister(createCoreRegister(ARMRegisterNames.R3));
		group.addRegister(createCoreRegister(ARMRegisterNames.R4));
		group.addRegister(createCoreRegister(ARMRegisterNames.R5));
		group.addRegister(createCoreRegister(ARMRegisterNames.R6));
		group.addRegister(createCoreRegister(ARMRegisterNames.R7));
		group.addRegister(createCoreRegister(ARMRegisterNames.R8));
		group.addRegister(createCoreRegister(ARMRegisterNames.R9));
		group.addRegister(createCoreRegister(ARMRegisterNames.R10));
		group.addRegister(createCoreRegister(ARMRegisterNames.R11));
		group.addRegister(createCoreRegister(ARMRegisterNames.R12));
		group.addRegister(createCoreRegister(ARMRegisterNames.R13));
		group.addRegister(createCoreRegister(ARMRegisterNames.R14));
		group.addRegister(createCoreRegister(ARMRegisterNames.R15));
		// SP, LR and PC are objects separate from R13, R14 and R15, so a value written through one
		// name is not seen through the other.
		group.addRegister(createCoreRegister(ARMRegisterNames.SP));
		group.addRegister(createCoreRegister(ARMRegisterNames.LR));
		group.addRegister(createCoreRegister(ARMRegisterNames.PC));
		group.addRegister(createCoreRegister(ARMRegisterNames.CPSR));
		// The same table is returned after being filled in place.
		return registerTable;
	}

	private IRegister createCoreRegister(IRegisterName name) throws PropertyException, DebugException {
		IRegister register = new DummyRegister(connection, name, 32);
		// Each register gets its own single-element list holding the CORE group name.
		register.getProperties().setGroups(Collections.singletonList(RegisterGroups.CORE.getName()));
		return register;
	}

}
