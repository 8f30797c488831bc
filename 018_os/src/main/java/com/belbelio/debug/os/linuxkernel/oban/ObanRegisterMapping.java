/*
 * Maps register canonical names to the names of the members that hold their saved values. The
 * table is built once in a static block and then wrapped as unmodifiable. Every listed register
 * counts as a core register, but only some have a member: X19 to X28, X29, SP and PC map to names,
 * while X0 to X18, X30 and CPSR map to null. getRegisterMemberName therefore returns null both for
 * listed registers without a member and for registers not listed at all; isCoreRegister, which
 * uses containsKey, tells the two cases apart.
 */
package com.belbelio.debug.os.linuxkernel.oban;

import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.os.linuxkernel.registers.IRegisterMapping;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps kernel registers to the names of the members that hold them.
 */
public class ObanRegisterMapping implements IRegisterMapping {

	/**
	 * Canonical register name to member name; a null value means the register is core but has no
	 * member.
	 */
	private static final Map<String, String> RegisterNameToMember;

	@Override
	public String getRegisterMemberName(IRegisterName name) {

		return RegisterNameToMember.get(name.getCanonicalName());
	}

	@Override
	public boolean isCoreRegister(IRegisterName name) {
		return RegisterNameToMember.containsKey(name.getCanonicalName());
	}

	static {
		Map<String, String> intermediate = new HashMap<String, String>();

		// Storing null keeps the key present, so isCoreRegister reports true while
		// getRegisterMemberName returns null; HashMap permits null values.
		intermediate.put(ObanRegisterNames.X0.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X1.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X2.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X3.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X4.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X5.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X6.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X7.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X8.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X9.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X10.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X11.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X12.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X13.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X14.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X15.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X16.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X17.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X18.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.X19.getCanonicalName(), "x19");
		intermediate.put(ObanRegisterNames.X20.getCanonicalName(), "x20");
		intermediate.put(ObanRegisterNames.X21.getCanonicalName(), "x21");
		intermediate.put(ObanRegisterNames.X22.getCanonicalName(), "x22");
		intermediate.put(ObanRegisterNames.X23.getCanonicalName(), "x23");
		intermediate.put(ObanRegisterNames.X24.getCanonicalName(), "x24");
		intermediate.put(ObanRegisterNames.X25.getCanonicalName(), "x25");
		intermediate.put(ObanRegisterNames.X26.getCanonicalName(), "x26");
		intermediate.put(ObanRegisterNames.X27.getCanonicalName(), "x27");
		intermediate.put(ObanRegisterNames.X28.getCanonicalName(), "x28");
		// X29 is held under fp, not x29.
		intermediate.put(ObanRegisterNames.X29.getCanonicalName(), "fp");
		intermediate.put(ObanRegisterNames.X30.getCanonicalName(), null);
		intermediate.put(ObanRegisterNames.SP.getCanonicalName(), "sp");
		intermediate.put(ObanRegisterNames.PC.getCanonicalName(), "pc");
		intermediate.put(ObanRegisterNames.CPSR.getCanonicalName(), null);

		// The wrapper rejects later puts, so the mapping built here cannot change after class
		// initialisation.
		RegisterNameToMember = Collections.unmodifiableMap(intermediate);
	}
}
