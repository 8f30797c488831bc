/*
 * Declares a fixed set of ARM register-name constants. Each constant is a separate instance built
 * from its own string through BaseRegisterName. The constructor is private, so these constants are
 * the only instances there are. The string passed in is used as the constant's name.
 */
package com.belbelio.debug.core.targetabstraction.arm.registers;

import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;

/**
 * A helper class for CP15 register names making it possible to check for CP15 register names
 * by using simple identity checks.
 */
public class CP15RegisterNames extends BaseRegisterName
{
	public static final CP15RegisterNames CP15_CONTROL = new CP15RegisterNames("CP15_CONTROL");
	public static final CP15RegisterNames CP15_SCTLR = new CP15RegisterNames("CP15_SCTLR");
	public static final CP15RegisterNames CP14_DSCR = new CP15RegisterNames("CP14_DSCR");
	public static final CP15RegisterNames CP15_SECURE_CONFIGURATION = new CP15RegisterNames("CP15_SECURE_CONFIGURATION");
	public static final CP15RegisterNames SCR = new CP15RegisterNames("SCR");
	public static final CP15RegisterNames CP15_SCR = new CP15RegisterNames("CP15_SCR");
	public static final CP15RegisterNames CP15_PA = new CP15RegisterNames("CP15_PA");
	public static final CP15RegisterNames CP15_VA_CW_USER_READ = new CP15RegisterNames("CP15_VA_CW_USER_READ");
	/**
	 * From here on the constants are typed as IRegisterName, so callers see only the interface,
	 * while those above keep the concrete type.
	 */
	public static final IRegisterName CP15_TTBC = new CP15RegisterNames("CP15_TTBC");
	public static final IRegisterName CP15_TTBCR = new CP15RegisterNames("CP15_TTBCR");
	public static final IRegisterName CP15_TTBR0 = new CP15RegisterNames("CP15_TTBR0");
	public static final IRegisterName CP15_TTBR1 = new CP15RegisterNames("CP15_TTBR1");
	public static final IRegisterName TTBCR = new CP15RegisterNames("TTBCR");
	public static final IRegisterName TTBR0 = new CP15RegisterNames("TTBR0");
	public static final IRegisterName TTBR1 = new CP15RegisterNames("TTBR1");
	public static final IRegisterName CP15_HCR = new CP15RegisterNames("CP15_HCR");
	public static final IRegisterName CP15_VTTBR = new CP15RegisterNames("CP15_VTTBR");

	/**
	 * A second constant with an equal string would still be a separate object that an identity
	 * check would not match.
	 */
	private CP15RegisterNames(String n)
	{
		super(n);
	}
}
