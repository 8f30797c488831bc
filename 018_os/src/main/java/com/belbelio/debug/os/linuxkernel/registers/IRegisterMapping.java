/*
 * Declares two lookups keyed by a register name: a member-name string and a core-register flag.
 */
package com.belbelio.debug.os.linuxkernel.registers;

import com.belbelio.debug.core.interfaces.registers.IRegisterName;

public interface IRegisterMapping {

	String getRegisterMemberName (IRegisterName name);

	boolean isCoreRegister (IRegisterName name);

}
