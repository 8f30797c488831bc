/*
 * Defines a fixed set of register-name constants, one per static field. Each is built through a
 * private constructor that passes a sequence number to BaseRegisterName and records the instance
 * in a shared static map under both its name and its canonical name. The map and the counter are
 * declared above the constants, so Java's top-to-bottom static initialization sets them up before
 * the first constructor runs. fromString then turns a text name back into the registered constant
 * with an exact-string HashMap lookup. Every instance is created during class initialization, so
 * the set of names and their order numbers are fixed once the class is loaded.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.oban;

import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances exist only as the public constants below. The private constructors stop other code
 * from adding names, so this class alone decides what the map holds.
 */
public class ObanRegisterNames extends BaseRegisterName {

	/**
	 * Running counter passed to each new instance and then incremented. Because constants are
	 * initialized top to bottom, W0 gets 0, WZR gets 31, X0 gets 32, LR gets 64, V0 gets 65, and
	 * the last constant, VBAR_EL1, gets 188. Inserting or reordering a constant shifts the number
	 * of every constant after it.
	 */
	private static int order = 0;
	/**
	 * Lookup table from name string to constant, filled as a side effect of each constructor call.
	 * It must stay declared above the constants: if it were initialized after them, the
	 * constructors would find it still null and class initialization would fail with a
	 * NullPointerException.
	 */
	private static Map<String, IRegisterName> ObanRegisterNames = new HashMap<String, IRegisterName>();

	/**
	 * Single-argument form for registers whose name and canonical name are the same. It delegates
	 * so that the counter and map updates happen in one place.
	 */
	private ObanRegisterNames(String name) {
		this(name, name);
	}

	/**
	 * Java requires the super call to come first, and it uses up one counter value per instance.
	 * order++ passes the current value and then increments it.
	 */
	private ObanRegisterNames(String name, String canonicalName) {
		super(name, canonicalName, order++);

		// Both keys point at this instance. When name and canonicalName are equal, the second put
		// simply rewrites the same entry. A later constant registered under an existing key
		// replaces the earlier mapping, since HashMap.put overwrites.
		ObanRegisterNames.put(name, this);
		ObanRegisterNames.put(canonicalName, this);
	}

	/**
	 * Returns the constant registered under exactly this string, or null when no constant used it.
	 * Matching is case-sensitive, so "x0" yields null while "X0" yields X0, and a null argument
	 * also yields null. Calling this static method triggers class initialization, so the map is
	 * fully populated before the first lookup runs.
	 */
	public static IRegisterName fromString(String stringName) {
		return ObanRegisterNames.get(stringName);
	}

	/**
	 * W0 through W30 take order values 0 to 30 in field order, followed by WZR at 31.
	 */
	public static final IRegisterName W0 = new ObanRegisterNames("W0");
	public static final IRegisterName W1 = new ObanRegisterNames("W1");
	public static final IRegisterName W2 = new ObanRegisterNames("W2");
	public static final IRegisterName W3 = new ObanRegisterNames("W3");
	public static final IRegisterName W4 = new ObanRegisterNames("W4");
	public static final IRegisterName W5 = new ObanRegisterNames("W5");
	public static final IRegisterName W6 = new ObanRegisterNames("W6");
	public static final IRegisterName W7 = new ObanRegisterNames("W7");
	public static final IRegisterName W8 = new ObanRegisterNames("W8");
	public static final IRegisterName W9 = new ObanRegisterNames("W9");
	public static final IRegisterName W10 = new ObanRegisterNames("W10");
	public static final IRegisterName W11 = new ObanRegisterNames("W11");
	public static final IRegisterName W12 = new ObanRegisterNames("W12");
	public static final IRegisterName W13 = new ObanRegisterNames("W13");
	public static final IRegisterName W14 = new ObanRegisterNames("W14");
	public static final IRegisterName W15 = new ObanRegisterNames("W15");
	public static final IRegisterName W16 = new ObanRegisterNames("W16");
	public static final IRegisterName W17 = new ObanRegisterNames("W17");
	public static final IRegisterName W18 = new ObanRegisterNames("W18");
	public static final IRegisterName W19 = new ObanRegisterNames("W19");
	public static final IRegisterName W20 = new ObanRegisterNames("W20");
	public static final IRegisterName W21 = new ObanRegisterNames("W21");
	public static final IRegisterName W22 = new ObanRegisterNames("W22");
	public static final IRegisterName W23 = new ObanRegisterNames("W23");
	public static final IRegisterName W24 = new ObanRegisterNames("W24");
	public static final IRegisterName W25 = new ObanRegisterNames("W25");
	public static final IRegisterName W26 = new ObanRegisterNames("W26");
	public static final IRegisterName W27 = new ObanRegisterNames("W27");
	public static final IRegisterName W28 = new ObanRegisterNames("W28");
	public static final IRegisterName W29 = new ObanRegisterNames("W29");
	public static final IRegisterName W30 = new ObanRegisterNames("W30");
	public static final IRegisterName WZR = new ObanRegisterNames("WZR");

	/**
	 * X0 through X29 take order values 32 to 61, and X30 takes 62.
	 */
	public static final IRegisterName X0 = new ObanRegisterNames("X0");
	public static final IRegisterName X1 = new ObanRegisterNames("X1");
	public static final IRegisterName X2 = new ObanRegisterNames("X2");
	public static final IRegisterName X3 = new ObanRegisterNames("X3");
	public static final IRegisterName X4 = new ObanRegisterNames("X4");
	public static final IRegisterName X5 = new ObanRegisterNames("X5");
	public static final IRegisterName X6 = new ObanRegisterNames("X6");
	public static final IRegisterName X7 = new ObanRegisterNames("X7");
	public static final IRegisterName X8 = new ObanRegisterNames("X8");
	public static final IRegisterName X9 = new ObanRegisterNames("X9");
	public static final IRegisterName X10 = new ObanRegisterNames("X10");
	public static final IRegisterName X11 = new ObanRegisterNames("X11");
	public static final IRegisterName X12 = new ObanRegisterNames("X12");
	public static final IRegisterName X13 = new ObanRegisterNames("X13");
	public static final IRegisterName X14 = new ObanRegisterNames("X14");
	public static final IRegisterName X15 = new ObanRegisterNames("X15");
	public static final IRegisterName X16 = new ObanRegisterNames("X16");
	public static final IRegisterName X17 = new ObanRegisterNames("X17");
	public static final IRegisterName X18 = new ObanRegisterNames("X18");
	public static final IRegisterName X19 = new ObanRegisterNames("X19");
	public static final IRegisterName X20 = new ObanRegisterNames("X20");
	public static final IRegisterName X21 = new ObanRegisterNames("X21");
	public static final IRegisterName X22 = new ObanRegisterNames("X22");
	public static final IRegisterName X23 = new ObanRegisterNames("X23");
	public static final IRegisterName X24 = new ObanRegisterNames("X24");
	public static final IRegisterName X25 = new ObanRegisterNames("X25");
	public static final IRegisterName X26 = new ObanRegisterNames("X26");
	public static final IRegisterName X27 = new ObanRegisterNames("X27");
	public static final IRegisterName X28 = new ObanRegisterNames("X28");
	public static final IRegisterName X29 = new ObanRegisterNames("X29");
	/**
	 * Registered under both "X30" and "LR". The "LR" key points here only until the LR constant
	 * two lines below is built. After that, fromString("LR") returns LR, not X30, while
	 * fromString("X30") still returns X30.
	 */
	public static final IRegisterName X30 = new ObanRegisterNames("X30", "LR");
	/**
	 * XZR takes order value 63, sitting between X30 and LR rather than after the whole X block.
	 */
	public static final IRegisterName XZR = new ObanRegisterNames("XZR");
	/**
	 * Gets order value 64 and takes over the "LR" map key from X30 because it is initialized
	 * later.
	 */
	public static final IRegisterName LR = new ObanRegisterNames("LR");

	/**
	 * V0 through V31 take order values 65 to 96.
	 */
	public static final IRegisterName V0 = new ObanRegisterNames("V0");
	public static final IRegisterName V1 = new ObanRegisterNames("V1");
	public static final IRegisterName V2 = new ObanRegisterNames("V2");
	public static final IRegisterName V3 = new ObanRegisterNames("V3");
	public static final IRegisterName V4 = new ObanRegisterNames("V4");
	public static final IRegisterName V5 = new ObanRegisterNames("V5");
	public static final IRegisterName V6 = new ObanRegisterNames("V6");
	public static final IRegisterName V7 = new ObanRegisterNames("V7");
	public static final IRegisterName V8 = new ObanRegisterNames("V8");
	public static final IRegisterName V9 = new ObanRegisterNames("V9");
	public static final IRegisterName V10 = new ObanRegisterNames("V10");
	public static final IRegisterName V11 = new ObanRegisterNames("V11");
	public static final IRegisterName V12 = new ObanRegisterNames("V12");
	public static final IRegisterName V13 = new ObanRegisterNames("V13");
	public static final IRegisterName V14 = new ObanRegisterNames("V14");
	public static final IRegisterName V15 = new ObanRegisterNames("V15");
	public static final IRegisterName V16 = new ObanRegisterNames("V16");
	public static final IRegisterName V17 = new ObanRegisterNames("V17");
	public static final IRegisterName V18 = new ObanRegisterNames("V18");
	public static final IRegisterName V19 = new ObanRegisterNames("V19");
	public static final IRegisterName V20 = new ObanRegisterNames("V20");
	public static final IRegisterName V21 = new ObanRegisterNames("V21");
	public static final IRegisterName V22 = new ObanRegisterNames("V22");
	public static final IRegisterName V23 = new ObanRegisterNames("V23");
	public static final IRegisterName V24 = new ObanRegisterNames("V24");
	public static final IRegisterName V25 = new ObanRegisterNames("V25");
	public static final IRegisterName V26 = new ObanRegisterNames("V26");
	public static final IRegisterName V27 = new ObanRegisterNames("V27");
	public static final IRegisterName V28 = new ObanRegisterNames("V28");
	public static final IRegisterName V29 = new ObanRegisterNames("V29");
	public static final IRegisterName V30 = new ObanRegisterNames("V30");
	public static final IRegisterName V31 = new ObanRegisterNames("V31");

	/**
	 * D0 through D31 continue the count at 97 to 128.
	 */
	public static final IRegisterName D0 = new ObanRegisterNames("D0");
	public static final IRegisterName D1 = new ObanRegisterNames("D1");
	public static final IRegisterName D2 = new ObanRegisterNames("D2");
	public static final IRegisterName D3 = new ObanRegisterNames("D3");
	public static final IRegisterName D4 = new ObanRegisterNames("D4");
	public static final IRegisterName D5 = new ObanRegisterNames("D5");
	public static final IRegisterName D6 = new ObanRegisterNames("D6");
	public static final IRegisterName D7 = new ObanRegisterNames("D7");
	public static final IRegisterName D8 = new ObanRegisterNames("D8");
	public static final IRegisterName D9 = new ObanRegisterNames("D9");
	public static final IRegisterName D10 = new ObanRegisterNames("D10");
	public static final IRegisterName D11 = new ObanRegisterNames("D11");
	public static final IRegisterName D12 = new ObanRegisterNames("D12");
	public static final IRegisterName D13 = new ObanRegisterNames("D13");
	public static final IRegisterName D14 = new ObanRegisterNames("D14");
	public static final IRegisterName D15 = new ObanRegisterNames("D15");
	public static final IRegisterName D16 = new ObanRegisterNames("D16");
	public static final IRegisterName D17 = new ObanRegisterNames("D17");
	public static final IRegisterName D18 = new ObanRegisterNames("D18");
	public static final IRegisterName D19 = new ObanRegisterNames("D19");
	public static final IRegisterName D20 = new ObanRegisterNames("D20");
	public static final IRegisterName D21 = new ObanRegisterNames("D21");
	public static final IRegisterName D22 = new ObanRegisterNames("D22");
	public static final IRegisterName D23 = new ObanRegisterNames("D23");
	public static final IRegisterName D24 = new ObanRegisterNames("D24");
	public static final IRegisterName D25 = new ObanRegisterNames("D25");
	public static final IRegisterName D26 = new ObanRegisterNames("D26");
	public static final IRegisterName D27 = new ObanRegisterNames("D27");
	public static final IRegisterName D28 = new ObanRegisterNames("D28");
	public static final IRegisterName D29 = new ObanRegisterNames("D29");
	public static final IRegisterName D30 = new ObanRegisterNames("D30");
	public static final IRegisterName D31 = new ObanRegisterNames("D31");

	/**
	 * S0 through S31 take 129 to 160.
	 */
	public static final IRegisterName S0 = new ObanRegisterNames("S0");
	public static final IRegisterName S1 = new ObanRegisterNames("S1");
	public static final IRegisterName S2 = new ObanRegisterNames("S2");
	public static final IRegisterName S3 = new ObanRegisterNames("S3");
	public static final IRegisterName S4 = new ObanRegisterNames("S4");
	public static final IRegisterName S5 = new ObanRegisterNames("S5");
	public static final IRegisterName S6 = new ObanRegisterNames("S6");
	public static final IRegisterName S7 = new ObanRegisterNames("S7");
	public static final IRegisterName S8 = new ObanRegisterNames("S8");
	public static final IRegisterName S9 = new ObanRegisterNames("S9");
	public static final IRegisterName S10 = new ObanRegisterNames("S10");
	public static final IRegisterName S11 = new ObanRegisterNames("S11");
	public static final IRegisterName S12 = new ObanRegisterNames("S12");
	public static final IRegisterName S13 = new ObanRegisterNames("S13");
	public static final IRegisterName S14 = new ObanRegisterNames("S14");
	public static final IRegisterName S15 = new ObanRegisterNames("S15");
	public static final IRegisterName S16 = new ObanRegisterNames("S16");
	public static final IRegisterName S17 = new ObanRegisterNames("S17");
	public static final IRegisterName S18 = new ObanRegisterNames("S18");
	public static final IRegisterName S19 = new ObanRegisterNames("S19");
	public static final IRegisterName S20 = new ObanRegisterNames("S20");
	public static final IRegisterName S21 = new ObanRegisterNames("S21");
	public static final IRegisterName S22 = new ObanRegisterNames("S22");
	public static final IRegisterName S23 = new ObanRegisterNames("S23");
	public static final IRegisterName S24 = new ObanRegisterNames("S24");
	public static final IRegisterName S25 = new ObanRegisterNames("S25");
	public static final IRegisterName S26 = new ObanRegisterNames("S26");
	public static final IRegisterName S27 = new ObanRegisterNames("S27");
	public static final IRegisterName S28 = new ObanRegisterNames("S28");
	public static final IRegisterName S29 = new ObanRegisterNames("S29");
	public static final IRegisterName S30 = new ObanRegisterNames("S30");
	public static final IRegisterName S31 = new ObanRegisterNames("S31");

	/**
	 * PC, SP, PSTATE, CPSR and SPSR take order values 161 to 165. Each name is its own canonical
	 * name, so each has a single map key.
	 */
	public static final IRegisterName PC = new ObanRegisterNames("PC");
	public static final IRegisterName SP = new ObanRegisterNames("SP");
	public static final IRegisterName PSTATE = new ObanRegisterNames("PSTATE");
	public static final IRegisterName CPSR = new ObanRegisterNames("CPSR");
	public static final IRegisterName SPSR = new ObanRegisterNames("SPSR");

	/**
	 * SP_EL0 through SP_EL3 take 166 to 169, and their keys do not clash with the plain SP key
	 * above.
	 */
	public static final IRegisterName SP_EL0 = new ObanRegisterNames("SP_EL0");
	public static final IRegisterName SP_EL1 = new ObanRegisterNames("SP_EL1");
	public static final IRegisterName SP_EL2 = new ObanRegisterNames("SP_EL2");
	public static final IRegisterName SP_EL3 = new ObanRegisterNames("SP_EL3");

	/**
	 * ELR_EL1 through ELR_EL3 take 170 to 172.
	 */
	public static final IRegisterName ELR_EL1 = new ObanRegisterNames("ELR_EL1");
	public static final IRegisterName ELR_EL2 = new ObanRegisterNames("ELR_EL2");
	public static final IRegisterName ELR_EL3 = new ObanRegisterNames("ELR_EL3");

	/**
	 * SPSR_EL1 through SPSR_EL3 take 173 to 175. The plain SPSR constant above is a separate
	 * instance with its own key and number.
	 */
	public static final IRegisterName SPSR_EL1 = new ObanRegisterNames("SPSR_EL1");
	public static final IRegisterName SPSR_EL2 = new ObanRegisterNames("SPSR_EL2");
	public static final IRegisterName SPSR_EL3 = new ObanRegisterNames("SPSR_EL3");

	/**
	 * FPSR through MVFR3 take order values 176 to 184, in the order written here.
	 */
	public static final IRegisterName FPSR = new ObanRegisterNames("FPSR");
	public static final IRegisterName FPCR = new ObanRegisterNames("FPCR");
	public static final IRegisterName FPSID = new ObanRegisterNames("FPSID");
	public static final IRegisterName FPEXC = new ObanRegisterNames("FPEXC");
	public static final IRegisterName FPSCR = new ObanRegisterNames("FPSCR");
	public static final IRegisterName MVFR0 = new ObanRegisterNames("MVFR0");
	public static final IRegisterName MVFR1 = new ObanRegisterNames("MVFR1");
	public static final IRegisterName MVFR2 = new ObanRegisterNames("MVFR2");
	public static final IRegisterName MVFR3 = new ObanRegisterNames("MVFR3");

	/**
	 * SCR_EL3 takes 185. The VBAR constants are declared from EL3 down to EL1, so VBAR_EL3 gets
	 * 186 and VBAR_EL1 gets 188. Their numbers follow declaration order, not the suffix.
	 */
	public static final IRegisterName SCR_EL3 = new ObanRegisterNames("SCR_EL3");
	public static final IRegisterName VBAR_EL3 = new ObanRegisterNames("VBAR_EL3");
	public static final IRegisterName VBAR_EL2 = new ObanRegisterNames("VBAR_EL2");
	/**
	 * As the last constant, VBAR_EL1 leaves the counter at 189 once class initialization
	 * completes, so any constant added below would start from 189.
	 */
	public static final IRegisterName VBAR_EL1 = new ObanRegisterNames("VBAR_EL1");
}
