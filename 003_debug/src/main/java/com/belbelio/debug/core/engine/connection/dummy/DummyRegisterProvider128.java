/*
 * Fills the root group of a table's first register set with sixteen 128-bit registers, Q0 to Q15.
 * Each one is a separate DummyRegister on the provider's connection, tagged with the CORE group
 * name. At 128 bits each value is a 16-byte array, so setValueAsLong on these registers fills the
 * upper eight bytes with the sign of the long, as DummyRegister does for any size above 64.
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

public class DummyRegisterProvider128 implements IRegisterProvider {
	private final IConnection connection;

	/**
	 * Package-private, so only code in this package can create this provider.
	 */
	DummyRegisterProvider128(IConnection connection) {
		this.connection = connection;
	}

	@Override
	public IRegisterTable registerRegisters(IRegisterTable registerTable) throws DebugException, RegisterException {
		Iterator<IRegisterSet> iterator = registerTable.listRegisterSets().iterator();
		// Only the first register set is used, and an empty list of sets makes next() throw
		// NoSuchElementException.
		IRegisterSet registerSet = iterator.next();
		IRegisterGroup group = registerSet.getRootRegisterGroup();
		group.addRegister(createRegister(ARMRegisterNames.Q0));
		group.addRegister(createRegister(ARMRegisterNames.Q1));
		group.addRegister(createRegister(ARMRegisterNames.Q2));
		group.addRegister(createRegister(ARMRegisterNames.Q3));
		group.addRegister(createRegister(ARMRegisterNames.Q4));
		group.addRegister(createRegister(ARMRegisterNames.Q5));
		group.addRegister(createRegister(ARMRegisterNames.Q6));
		group.addRegister(createRegister(ARMRegisterNames.Q7));
		group.addRegister(createRegister(ARMRegisterNames.Q8));
		group.addRegister(createRegister(ARMRegisterNames.Q9));
		group.addRegister(createRegister(ARMRegisterNames.Q10));
		group.addRegister(createRegister(ARMRegisterNames.Q11));
		group.addRegister(createRegister(ARMRegisterNames.Q12));
		group.addRegister(createRegister(ARMRegisterNames.Q13));
		group.addRegister(createRegister(ARMRegisterNames.Q14));
		group.addRegister(createRegister(ARMRegisterNames.Q15));
		return registerTable;
	}

	private IRegister createRegister(IRegisterName name) throws PropertyException, DebugException {
		// At 128 bits, getData gives a 16-byte zero array for contexts that were never written.
		IRegister register = new DummyRegister(connection, name, 128);
		register.getProperties().setGroups(Collections.singletonList(RegisterGroups.CORE.getName()));
		return register;
	}

}
