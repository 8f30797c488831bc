/*
 * Splits one flat register set into separate AArch64 and AArch32 register sets for a debug target.
 * On the first call it takes the table's first register set, whose root group holds the registers
 * ungrouped. It fills the new AArch64 set with Core and SIMD groups, the exception-level
 * registers, and aliases of the remaining non-AArch32 registers, then moves everything still left
 * into the new AArch32 set. Every call afterwards applies the inherited access and alias
 * definitions to each set except the AArch32 one. The static name sets decide where each register
 * lands, and order matters because each step only sees what earlier steps left in the ungrouped
 * root.
 */
package com.belbelio.debug.core.targetabstraction.oban.registers;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.abstraction.RegisterGroups;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.targetabstraction.AbstractRegisterHelper;
import com.belbelio.debug.core.targetabstraction.AliasRegister;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ObanRegisterHelper extends AbstractRegisterHelper {

	/**
	 * Set keys for the two views; whether the AARCH64 set already exists is what marks the table
	 * as already split.
	 */
	private static final RegisterSetKey AARCH32_KEY = new RegisterSetKey("AARCH32"); //$NON-NLS-1$
	private static final RegisterSetKey AARCH64_KEY = new RegisterSetKey("AARCH64"); //$NON-NLS-1$

	/**
	 * No state is kept; every call works only on the table passed in.
	 */
	public ObanRegisterHelper(IConnection connection) {
	}

	public void updateRegisterInformation(IRegisterTable table) throws RegisterException, PropertyException, DebugException {

		// The restructuring runs once per table, so later calls skip straight to the access and
		// alias pass.
		if (!registerSetExists(table)) {
			// the first existing set holds the ungrouped registers
			IRegisterSet ungrouped = table.listRegisterSets().iterator().next();

			IRegisterSet aarch32 = table.addRegisterSet(AARCH32_KEY);
			IRegisterSet aarch64 = table.addRegisterSet(AARCH64_KEY);

			// Grouping must come first: it moves the Core and SIMD names, including the banked
			// _ELn ones in CORE_NAMES, into groups before the later steps sweep the ungrouped
			// root.
			defineGroups(ungrouped, aarch64);

			copyELRegisters(ungrouped, aarch64);

			// Registers named in AARCH32_REGS are left out of the AArch64 view; all others are
			// aliased there and stay in the ungrouped root for the next step.
			copyOtherRegisters(ungrouped, aarch64, AARCH32_REGS, false);
			// With an empty exclude set and moving on, every register still in the ungrouped root
			// goes to the AArch32 set, so aliases made just before now point at registers owned by
			// that set.
			copyOtherRegisters(ungrouped, aarch32, Collections.emptySet(), true);
		}

		// Runs on every call and also covers the original ungrouped set, not only the AArch64 one.
		for (IRegisterSet registerSet : table.listRegisterSets()) {
			// RegisterSetKey is compared with equals, so a fresh key with the same text matches
			// the AARCH32 set.
			if (registerSet.getKey().equals(new RegisterSetKey("AARCH32"))) {
				// the AArch32 set is left as it is
				continue;
			}
			defineAccess(registerSet.getRootRegisterGroup());
			defineAliases(registerSet, AARCH64_ALIASES);
		}
	}

	/**
	 * A RegisterException from the lookup is taken to mean the set is absent; any other exception
	 * propagates.
	 */
	private boolean registerSetExists(IRegisterTable table) {
		try {
			table.getRegisterSet(AARCH64_KEY);
			return true;
		} catch (RegisterException e) {
		}
		return false;
	}

	private void defineGroups(IRegisterSet oldSet, IRegisterSet newSet) throws RegisterException, PropertyException,
			DebugException {
		// CPSR is copied as an alias rather than moved, so the register itself stays in the
		// ungrouped root and is handed on by the later copy steps.
		defineRegisterGroup(oldSet, newSet, RegisterGroups.CORE.getName(), CORE_NAMES,
				Collections.singleton(ObanRegisterNames.CPSR));
		defineRegisterGroup(oldSet, newSet, "SIMD", SIMD_NAMES, Collections.emptySet()); //$NON-NLS-1$
	}

	private void defineRegisterGroup(IRegisterSet oldSet, IRegisterSet newSet, String groupName,
			Set<IRegisterName> registers, Set<IRegisterName> exclude) throws RegisterException, PropertyException,
			DebugException {
		final IRegisterGroup rootGroup = oldSet.getRootRegisterGroup();
		final IRegisterGroup coreGroup = newSet.getRootRegisterGroup().createRegisterGroup(groupName, null);

		// The list is snapshotted because moveReg deletes from rootGroup while the loop runs.
		Collection<IRegister> rootRegisters = new ArrayList<>(rootGroup.listRegisters());

		for (IRegister register : rootRegisters) {
			IRegisterName regName = register.getName();
			if (registers.contains(regName)) {
				// Exclude only matters for names that are also in registers; for those, the group
				// gets an alias and the original stays behind.
				if (exclude.contains(register.getName())) {
					copyReg(coreGroup, register);
				} else {
					moveReg(rootGroup, coreGroup, register);
				}
			}
		}
	}

	/**
	 * The alias wraps the original object under the same name, so both groups show one underlying
	 * register.
	 */
	protected void copyReg(IRegisterGroup dest, IRegister register) throws DebugException {
		// an alias lets the register stay in its source group as well
		AliasRegister aliasedRegister = new AliasRegister(register, register.getName());
		dest.addRegister(aliasedRegister);
	}

	/**
	 * The same register object changes group; it is removed from the source first, so it is never
	 * listed in both.
	 */
	protected void moveReg(IRegisterGroup source, IRegisterGroup dest, IRegister register) throws DebugException {
		source.deleteRegister(register);
		dest.addRegister(register);
	}

	private void copyELRegisters(IRegisterSet oldSet, IRegisterSet newSet) throws DebugException {
		IRegisterGroup oldRootGroup = oldSet.getRootRegisterGroup();
		IRegisterGroup newRootGroup = newSet.getRootRegisterGroup();

		Collection<IRegister> rootRegisters = new ArrayList<>(oldRootGroup.listRegisters());
		for (IRegister register : rootRegisters) {
			// Case-sensitive suffix match on the name text, e.g. a register named TTBR0_EL1 is
			// moved, while one ending in _el1 or _EL4 stays.
			if(register.getName().getName().endsWith("_EL0")
				|| register.getName().getName().endsWith("_EL1")
				|| register.getName().getName().endsWith("_EL2")
				|| register.getName().getName().endsWith("_EL3")) {
				moveReg(oldRootGroup, newRootGroup, register);
			}
		}
	}

	private void copyOtherRegisters(IRegisterSet oldSet, IRegisterSet newSet, Set<IRegisterName> exclude,
			boolean removeFromOld) throws DebugException {

		IRegisterGroup source = oldSet.getRootRegisterGroup();
		IRegisterGroup dest = newSet.getRootRegisterGroup();

		// Snapshot again, since moving deletes from the source root during iteration.
		Collection<IRegister> rootRegisters = new ArrayList<>(source.listRegisters());
		for (IRegister register : rootRegisters) {
			if (exclude.contains(register.getName())) {
				continue;
			}
			// Moving empties the source of every non-excluded register; copying leaves the source
			// untouched and adds aliases to dest.
			if (removeFromOld) {
				moveReg(source, dest, register);
			} else {
				copyReg(dest, register);
			}
		}
	}

	/**
	 * Names grouped under Core in the AArch64 set.
	 */
	private static final HashSet<IRegisterName> CORE_NAMES;
	/**
	 * Names grouped under SIMD in the AArch64 set.
	 */
	private static final HashSet<IRegisterName> SIMD_NAMES;
	/**
	 * Names kept out of the AArch64 view when the leftover registers are aliased there.
	 */
	private static final HashSet<IRegisterName> AARCH32_REGS;
	/**
	 * Alias pairs handed to defineAliases for every non-AArch32 set.
	 */
	private static final Map<IRegisterName, IRegisterName> AARCH64_ALIASES;

	static {

		CORE_NAMES = new HashSet<>();

		CORE_NAMES.add(ObanRegisterNames.W0);
		CORE_NAMES.add(ObanRegisterNames.W1);
		CORE_NAMES.add(ObanRegisterNames.W2);
		CORE_NAMES.add(ObanRegisterNames.W3);
		CORE_NAMES.add(ObanRegisterNames.W4);
		CORE_NAMES.add(ObanRegisterNames.W5);
		CORE_NAMES.add(ObanRegisterNames.W6);
		CORE_NAMES.add(ObanRegisterNames.W7);
		CORE_NAMES.add(ObanRegisterNames.W8);
		CORE_NAMES.add(ObanRegisterNames.W9);
		CORE_NAMES.add(ObanRegisterNames.W10);
		CORE_NAMES.add(ObanRegisterNames.W11);
		CORE_NAMES.add(ObanRegisterNames.W12);
		CORE_NAMES.add(ObanRegisterNames.W13);
		CORE_NAMES.add(ObanRegisterNames.W14);
		CORE_NAMES.add(ObanRegisterNames.W15);
		CORE_NAMES.add(ObanRegisterNames.W16);
		CORE_NAMES.add(ObanRegisterNames.W17);
		CORE_NAMES.add(ObanRegisterNames.W18);
		CORE_NAMES.add(ObanRegisterNames.W19);
		CORE_NAMES.add(ObanRegisterNames.W20);
		CORE_NAMES.add(ObanRegisterNames.W21);
		CORE_NAMES.add(ObanRegisterNames.W22);
		CORE_NAMES.add(ObanRegisterNames.W23);
		CORE_NAMES.add(ObanRegisterNames.W24);
		CORE_NAMES.add(ObanRegisterNames.W25);
		CORE_NAMES.add(ObanRegisterNames.W26);
		CORE_NAMES.add(ObanRegisterNames.W27);
		CORE_NAMES.add(ObanRegisterNames.W28);
		CORE_NAMES.add(ObanRegisterNames.W29);
		CORE_NAMES.add(ObanRegisterNames.W30);
		CORE_NAMES.add(ObanRegisterNames.WZR);
		CORE_NAMES.add(ObanRegisterNames.X0);
		CORE_NAMES.add(ObanRegisterNames.X1);
		CORE_NAMES.add(ObanRegisterNames.X2);
		CORE_NAMES.add(ObanRegisterNames.X3);
		CORE_NAMES.add(ObanRegisterNames.X4);
		CORE_NAMES.add(ObanRegisterNames.X5);
		CORE_NAMES.add(ObanRegisterNames.X6);
		CORE_NAMES.add(ObanRegisterNames.X7);
		CORE_NAMES.add(ObanRegisterNames.X8);
		CORE_NAMES.add(ObanRegisterNames.X9);
		CORE_NAMES.add(ObanRegisterNames.X10);
		CORE_NAMES.add(ObanRegisterNames.X11);
		CORE_NAMES.add(ObanRegisterNames.X12);
		CORE_NAMES.add(ObanRegisterNames.X13);
		CORE_NAMES.add(ObanRegisterNames.X14);
		CORE_NAMES.add(ObanRegisterNames.X15);
		CORE_NAMES.add(ObanRegisterNames.X16);
		CORE_NAMES.add(ObanRegisterNames.X17);
		CORE_NAMES.add(ObanRegisterNames.X18);
		CORE_NAMES.add(ObanRegisterNames.X19);
		CORE_NAMES.add(ObanRegisterNames.X20);
		CORE_NAMES.add(ObanRegisterNames.X21);
		CORE_NAMES.add(ObanRegisterNames.X22);
		CORE_NAMES.add(ObanRegisterNames.X23);
		CORE_NAMES.add(ObanRegisterNames.X24);
		CORE_NAMES.add(ObanRegisterNames.X25);
		CORE_NAMES.add(ObanRegisterNames.X26);
		CORE_NAMES.add(ObanRegisterNames.X27);
		CORE_NAMES.add(ObanRegisterNames.X28);
		CORE_NAMES.add(ObanRegisterNames.X29);
		CORE_NAMES.add(ObanRegisterNames.X30);
		CORE_NAMES.add(ObanRegisterNames.XZR);
		CORE_NAMES.add(ObanRegisterNames.PC);
		CORE_NAMES.add(ObanRegisterNames.SP);
		CORE_NAMES.add(ObanRegisterNames.PSTATE);
		CORE_NAMES.add(ObanRegisterNames.CPSR);

		// These banked registers also match the _ELn suffixes, but they reach the Core group
		// because defineGroups runs before copyELRegisters.
		CORE_NAMES.add(ObanRegisterNames.SPSR);
		CORE_NAMES.add(ObanRegisterNames.SP_EL0);
		CORE_NAMES.add(ObanRegisterNames.SP_EL1);
		CORE_NAMES.add(ObanRegisterNames.SP_EL2);
		CORE_NAMES.add(ObanRegisterNames.SP_EL3);
		CORE_NAMES.add(ObanRegisterNames.ELR_EL1);
		CORE_NAMES.add(ObanRegisterNames.ELR_EL2);
		CORE_NAMES.add(ObanRegisterNames.ELR_EL3);
		CORE_NAMES.add(ObanRegisterNames.SPSR_EL1);
		CORE_NAMES.add(ObanRegisterNames.SPSR_EL2);
		CORE_NAMES.add(ObanRegisterNames.SPSR_EL3);

		SIMD_NAMES = new HashSet<>();
		SIMD_NAMES.add(ObanRegisterNames.V0);
		SIMD_NAMES.add(ObanRegisterNames.V1);
		SIMD_NAMES.add(ObanRegisterNames.V2);
		SIMD_NAMES.add(ObanRegisterNames.V3);
		SIMD_NAMES.add(ObanRegisterNames.V4);
		SIMD_NAMES.add(ObanRegisterNames.V5);
		SIMD_NAMES.add(ObanRegisterNames.V6);
		SIMD_NAMES.add(ObanRegisterNames.V7);
		SIMD_NAMES.add(ObanRegisterNames.V8);
		SIMD_NAMES.add(ObanRegisterNames.V9);
		SIMD_NAMES.add(ObanRegisterNames.V10);
		SIMD_NAMES.add(ObanRegisterNames.V11);
		SIMD_NAMES.add(ObanRegisterNames.V12);
		SIMD_NAMES.add(ObanRegisterNames.V13);
		SIMD_NAMES.add(ObanRegisterNames.V14);
		SIMD_NAMES.add(ObanRegisterNames.V15);
		SIMD_NAMES.add(ObanRegisterNames.V16);
		SIMD_NAMES.add(ObanRegisterNames.V17);
		SIMD_NAMES.add(ObanRegisterNames.V18);
		SIMD_NAMES.add(ObanRegisterNames.V19);
		SIMD_NAMES.add(ObanRegisterNames.V20);
		SIMD_NAMES.add(ObanRegisterNames.V21);
		SIMD_NAMES.add(ObanRegisterNames.V22);
		SIMD_NAMES.add(ObanRegisterNames.V23);
		SIMD_NAMES.add(ObanRegisterNames.V24);
		SIMD_NAMES.add(ObanRegisterNames.V25);
		SIMD_NAMES.add(ObanRegisterNames.V26);
		SIMD_NAMES.add(ObanRegisterNames.V27);
		SIMD_NAMES.add(ObanRegisterNames.V28);
		SIMD_NAMES.add(ObanRegisterNames.V29);
		SIMD_NAMES.add(ObanRegisterNames.V30);
		SIMD_NAMES.add(ObanRegisterNames.V31);

		// SIMD and FP names from ARMRegisterNames are gathered into the same group, so any of them
		// present in the ungrouped root is moved there.
		SIMD_NAMES.add(ARMRegisterNames.D0);
		SIMD_NAMES.add(ARMRegisterNames.D1);
		SIMD_NAMES.add(ARMRegisterNames.D2);
		SIMD_NAMES.add(ARMRegisterNames.D3);
		SIMD_NAMES.add(ARMRegisterNames.D4);
		SIMD_NAMES.add(ARMRegisterNames.D5);
		SIMD_NAMES.add(ARMRegisterNames.D6);
		SIMD_NAMES.add(ARMRegisterNames.D7);
		SIMD_NAMES.add(ARMRegisterNames.D8);
		SIMD_NAMES.add(ARMRegisterNames.D9);
		SIMD_NAMES.add(ARMRegisterNames.D10);
		SIMD_NAMES.add(ARMRegisterNames.D11);
		SIMD_NAMES.add(ARMRegisterNames.D12);
		SIMD_NAMES.add(ARMRegisterNames.D13);
		SIMD_NAMES.add(ARMRegisterNames.D14);
		SIMD_NAMES.add(ARMRegisterNames.D15);
		SIMD_NAMES.add(ARMRegisterNames.D16);
		SIMD_NAMES.add(ARMRegisterNames.D17);
		SIMD_NAMES.add(ARMRegisterNames.D18);
		SIMD_NAMES.add(ARMRegisterNames.D19);
		SIMD_NAMES.add(ARMRegisterNames.D20);
		SIMD_NAMES.add(ARMRegisterNames.D21);
		SIMD_NAMES.add(ARMRegisterNames.D22);
		SIMD_NAMES.add(ARMRegisterNames.D23);
		SIMD_NAMES.add(ARMRegisterNames.D24);
		SIMD_NAMES.add(ARMRegisterNames.D25);
		SIMD_NAMES.add(ARMRegisterNames.D26);
		SIMD_NAMES.add(ARMRegisterNames.D27);
		SIMD_NAMES.add(ARMRegisterNames.D28);
		SIMD_NAMES.add(ARMRegisterNames.D29);
		SIMD_NAMES.add(ARMRegisterNames.D30);
		SIMD_NAMES.add(ARMRegisterNames.D31);

		SIMD_NAMES.add(ARMRegisterNames.S0);
		SIMD_NAMES.add(ARMRegisterNames.S1);
		SIMD_NAMES.add(ARMRegisterNames.S2);
		SIMD_NAMES.add(ARMRegisterNames.S3);
		SIMD_NAMES.add(ARMRegisterNames.S4);
		SIMD_NAMES.add(ARMRegisterNames.S5);
		SIMD_NAMES.add(ARMRegisterNames.S6);
		SIMD_NAMES.add(ARMRegisterNames.S7);
		SIMD_NAMES.add(ARMRegisterNames.S8);
		SIMD_NAMES.add(ARMRegisterNames.S9);
		SIMD_NAMES.add(ARMRegisterNames.S10);
		SIMD_NAMES.add(ARMRegisterNames.S11);
		SIMD_NAMES.add(ARMRegisterNames.S12);
		SIMD_NAMES.add(ARMRegisterNames.S13);
		SIMD_NAMES.add(ARMRegisterNames.S14);
		SIMD_NAMES.add(ARMRegisterNames.S15);
		SIMD_NAMES.add(ARMRegisterNames.S16);
		SIMD_NAMES.add(ARMRegisterNames.S17);
		SIMD_NAMES.add(ARMRegisterNames.S18);
		SIMD_NAMES.add(ARMRegisterNames.S19);
		SIMD_NAMES.add(ARMRegisterNames.S20);
		SIMD_NAMES.add(ARMRegisterNames.S21);
		SIMD_NAMES.add(ARMRegisterNames.S22);
		SIMD_NAMES.add(ARMRegisterNames.S23);
		SIMD_NAMES.add(ARMRegisterNames.S24);
		SIMD_NAMES.add(ARMRegisterNames.S25);
		SIMD_NAMES.add(ARMRegisterNames.S26);
		SIMD_NAMES.add(ARMRegisterNames.S27);
		SIMD_NAMES.add(ARMRegisterNames.S28);
		SIMD_NAMES.add(ARMRegisterNames.S29);
		SIMD_NAMES.add(ARMRegisterNames.S30);
		SIMD_NAMES.add(ARMRegisterNames.S31);

		SIMD_NAMES.add(ARMRegisterNames.FPEXC);
		SIMD_NAMES.add(ARMRegisterNames.FPSCR);
		SIMD_NAMES.add(ARMRegisterNames.FPSID);
		SIMD_NAMES.add(ARMRegisterNames.MVFR0);
		SIMD_NAMES.add(ARMRegisterNames.MVFR1);

		// These come from ARMRegisterNames, so they match only registers carrying those exact name
		// objects by equality.
		AARCH32_REGS = new HashSet<>();
		AARCH32_REGS.add(ARMRegisterNames.R0);
		AARCH32_REGS.add(ARMRegisterNames.R1);
		AARCH32_REGS.add(ARMRegisterNames.R2);
		AARCH32_REGS.add(ARMRegisterNames.R3);
		AARCH32_REGS.add(ARMRegisterNames.R4);
		AARCH32_REGS.add(ARMRegisterNames.R5);
		AARCH32_REGS.add(ARMRegisterNames.R6);
		AARCH32_REGS.add(ARMRegisterNames.R6);
		AARCH32_REGS.add(ARMRegisterNames.R7);
		AARCH32_REGS.add(ARMRegisterNames.R8);
		AARCH32_REGS.add(ARMRegisterNames.R9);
		AARCH32_REGS.add(ARMRegisterNames.R10);
		AARCH32_REGS.add(ARMRegisterNames.R11);
		AARCH32_REGS.add(ARMRegisterNames.R12);
		AARCH32_REGS.add(ARMRegisterNames.R13);
		AARCH32_REGS.add(ARMRegisterNames.R14);
		AARCH32_REGS.add(ARMRegisterNames.R15);
		AARCH32_REGS.add(ARMRegisterNames.LR);
		AARCH32_REGS.add(ARMRegisterNames.SP);
		AARCH32_REGS.add(ARMRegisterNames.PC);
		AARCH32_REGS.add(ARMRegisterNames.CPSR);
		AARCH32_REGS.add(ARMRegisterNames.XPSR);

		// LinkedHashMap keeps the insertion order, so the forward pair comes before its reverse.
		Map<IRegisterName, IRegisterName> builder = new LinkedHashMap<>();

		builder.put(ObanRegisterNames.LR, ObanRegisterNames.X30);

		// make every alias work in both directions
		Set<IRegisterName> keys = new HashSet<>(builder.keySet());
		for (IRegisterName key : keys) {
			IRegisterName other = builder.get(key);
			builder.put(other, key);
		}

		// Read-only, because the map is shared by every instance and every call.
		AARCH64_ALIASES = Collections.unmodifiableMap(builder);
	}
}
