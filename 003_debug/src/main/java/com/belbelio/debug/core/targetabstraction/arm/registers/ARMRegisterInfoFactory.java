/*
 * Supplies the register name, ID and size list for an ARM target, chosen by the class of its
 * IArchitecture object. Four fixed lists are built once when the class loads: base registers,
 * banked USR registers, Monitor registers and M-profile registers. getCoreRegisterInfo returns one
 * list or joins several. IDs run 0..36 in the base list, 37..43 in the USR list and 44..46 in the
 * Monitor list, so a joined list never repeats an ID. M-profile IDs start again at 0 with R0, so
 * the same ID means a different register in another profile.
 */
package com.belbelio.debug.core.targetabstraction.arm.registers;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv4;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv5T;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv6;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv6M;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv7A;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv7M;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv7R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Factory class to return the required register IDs for the various different ARM register sets
 */
public class ARMRegisterInfoFactory
{
	/**
	 * These static fields are built once and shared by every call. getCoreRegisterInfo wraps them
	 * before returning them, so callers cannot change the shared lists.
	 */
	private static final List<ARMRegisterInfo> ARMv6Registers = getARMv6Registers();
	private static final List<ARMRegisterInfo> ARMv4Registers = getARMv4Registers();

	/**
	 * Only the ARMv7-A branch adds this list.
	 */
	private static final List<ARMRegisterInfo> ARMv7SecurityExtension = getARMv7SecurityExtension();

	/**
	 * Used for both ARMv6-M and ARMv7-M targets.
	 */
	private static final List<ARMRegisterInfo> ARMv7MRegisters = getARMv7MRegisters();

	/**
	 * Get the register IDs for ARM core registers
	 * 
	 * @param arch the architecture of the target
	 * @return the list of register IDs for ARM core registers, which includes any known Security Extension
	 *         registers.
	 */
	public static List<ARMRegisterInfo> getCoreRegisterInfo(IArchitecture arch)
	{
		// This empty list is returned as it is for an architecture matched by no branch, and the
		// ARMv6 and ARMv7-R branches fill it.
		List<ARMRegisterInfo> info = new ArrayList<ARMRegisterInfo>();
		// The checks run in order, so an object that is an instance of several of these types gets
		// the first matching branch.
		if (arch instanceof ArchitectureARMv4)
		{
			return Collections.unmodifiableList(ARMv4Registers);
		}
		else if (arch instanceof ArchitectureARMv5T)
		{
			return Collections.unmodifiableList(ARMv4Registers);
		}
		else if (arch instanceof ArchitectureARMv6M || arch instanceof ArchitectureARMv7M)
		{
			// The M-profile check runs before the ARMv6 check, so a target that matched both would
			// get the M-profile list.
			return Collections.unmodifiableList(ARMv7MRegisters);
		}
		else if (arch instanceof ArchitectureARMv6)
		{
			// The result is a new list holding the base registers (IDs 0..36) followed by the USR
			// registers (37..43), so later calls do not change the shared static lists.
			info.addAll(ARMv4Registers);
			info.addAll(ARMv6Registers);
			return Collections.unmodifiableList(info);
		}
		else if (arch instanceof ArchitectureARMv7A)
		{
			// Monitor registers come first here, so list order does not follow ID order: 44..46,
			// then 0..36, then 37..43.
			info = new ArrayList<ARMRegisterInfo>();
			info.addAll(ARMv7SecurityExtension);
			info.addAll(ARMv4Registers);
			info.addAll(ARMv6Registers);
			return Collections.unmodifiableList(info);
		}
		else if (arch instanceof ArchitectureARMv7R)
		{
			// Builds the same registers as the ARMv6 branch; ARMv7-R gets no Monitor registers.
			info.addAll(ARMv4Registers);
			info.addAll(ARMv6Registers);
			return Collections.unmodifiableList(info);
		}

		// An unknown architecture gets this empty list, which is not wrapped, unlike the other
		// results.
		return info;
	}

	/**
	 * Get the known ARMv7-A Security Extension register IDs.
	 * 
	 * @return the list of known ARMv7-A Security Extension register IDs.
	 */
	private static List<ARMRegisterInfo> getARMv7SecurityExtension()
	{
		// Holds the Monitor-mode SPSR, R13 and R14 with IDs 44..46, which follow the USR list's
		// last ID of 43.
		List<ARMRegisterInfo> info = new ArrayList<ARMRegisterInfo>();

		// Monitor
		info.add(new ARMRegisterInfo(ARMRegisterNames.SPSR_MON.getName(), 44, 32)); // ID = 44
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13_MON.getName(), 45, 32)); // ID = 45
		info.add(new ARMRegisterInfo(ARMRegisterNames.R14_MON.getName(), 46, 32)); // ID = 46

		return info;
	}

	private static List<ARMRegisterInfo> getARMv6Registers()
	{
		// Holds the USR-mode R8..R14 with IDs 37..43, which follow the base list's last ID of 36.
		List<ARMRegisterInfo> info = new ArrayList<ARMRegisterInfo>();
		// USR
		info.add(new ARMRegisterInfo(ARMRegisterNames.R8_USR.getName(), 37, 32));//ID=37
		info.add(new ARMRegisterInfo(ARMRegisterNames.R9_USR.getName(), 38, 32));//ID=38
		info.add(new ARMRegisterInfo(ARMRegisterNames.R10_USR.getName(), 39, 32));//ID=39
		info.add(new ARMRegisterInfo(ARMRegisterNames.R11_USR.getName(), 40, 32));//ID=40
		info.add(new ARMRegisterInfo(ARMRegisterNames.R12_USR.getName(), 41, 32));//ID=41
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13_USR.getName(), 42, 32));//ID=42
		info.add(new ARMRegisterInfo(ARMRegisterNames.R14_USR.getName(), 43, 32));//ID=43
		return info;
	}

	private static List<ARMRegisterInfo> getARMv4Registers()
	{
		// CPSR takes ID 0, so R0..R15 take IDs 1..16 and the banked FIQ, SVC, ABT, IRQ and UND
		// registers take 17..36. Every entry is 32 bits wide.
		List<ARMRegisterInfo> info = new ArrayList<ARMRegisterInfo>();

		info.add(new ARMRegisterInfo(ARMRegisterNames.CPSR.getName(), 0, 32));//ID=0
		info.add(new ARMRegisterInfo(ARMRegisterNames.R0.getName(), 1, 32));    //ID=1
		info.add(new ARMRegisterInfo(ARMRegisterNames.R1.getName(), 2, 32));    //ID=2
		info.add(new ARMRegisterInfo(ARMRegisterNames.R2.getName(), 3, 32));    //ID=3
		info.add(new ARMRegisterInfo(ARMRegisterNames.R3.getName(), 4, 32));    //ID=4
		info.add(new ARMRegisterInfo(ARMRegisterNames.R4.getName(), 5, 32));    //ID=5
		info.add(new ARMRegisterInfo(ARMRegisterNames.R5.getName(), 6, 32));    //ID=6
		info.add(new ARMRegisterInfo(ARMRegisterNames.R6.getName(), 7, 32));    //ID=7
		info.add(new ARMRegisterInfo(ARMRegisterNames.R7.getName(), 8, 32));    //ID=8
		info.add(new ARMRegisterInfo(ARMRegisterNames.R8.getName(), 9, 32));    //ID=9
		info.add(new ARMRegisterInfo(ARMRegisterNames.R9.getName(), 10, 32));    //ID=10
		info.add(new ARMRegisterInfo(ARMRegisterNames.R10.getName(), 11, 32));  //ID=11
		info.add(new ARMRegisterInfo(ARMRegisterNames.R11.getName(), 12, 32));  //ID=12
		info.add(new ARMRegisterInfo(ARMRegisterNames.R12.getName(), 13, 32));  //ID=13
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13.getName(), 14, 32));  //ID=14
		info.add(new ARMRegisterInfo(ARMRegisterNames.R14.getName(), 15, 32));  //ID=15
		info.add(new ARMRegisterInfo(ARMRegisterNames.R15.getName(), 16, 32));  //ID=16
		// FIQ
		info.add(new ARMRegisterInfo(ARMRegisterNames.SPSR_FIQ.getName(), 17, 32));//ID=17
		// FIQ banks R8..R14 as well as SPSR, which gives it eight entries (17..24). Each later
		// mode has only SPSR, R13 and R14.
		info.add(new ARMRegisterInfo(ARMRegisterNames.R8_FIQ.getName(), 18, 32));//ID=18
		info.add(new ARMRegisterInfo(ARMRegisterNames.R9_FIQ.getName(), 19, 32));//ID=19
		info.add(new ARMRegisterInfo(ARMRegisterNames.R10_FIQ.getName(), 20, 32));//ID=20
		info.add(new ARMRegisterInfo(ARMRegisterNames.R11_FIQ.getName(), 21, 32));//ID=21
		info.add(new ARMRegisterInfo(ARMRegisterNames.R12_FIQ.getName(), 22, 32));//ID=22
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13_FIQ.getName(), 23, 32));//ID=23
		info.add(new ARMRegisterInfo(ARMRegisterNames.R14_FIQ.getName(), 24, 32));//ID=24

		// SVC SPSR=25, R13=26, R14=27
		info.add(new ARMRegisterInfo(ARMRegisterNames.SPSR_SVC.getName(), 25, 32));//ID=25
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13_SVC.getName(), 26, 32));//ID=26
		info.add(new ARMRegisterInfo(ARMRegisterNames.R14_SVC.getName(), 27, 32));//ID=27

		// ABT SPSR=28, R13=29, R14=30
		info.add(new ARMRegisterInfo(ARMRegisterNames.SPSR_ABT.getName(), 28, 32));//ID=28
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13_ABT.getName(), 29, 32));//ID=29
		info.add(new ARMRegisterInfo(ARMRegisterNames.R14_ABT.getName(), 30, 32));//ID=30

		// IRQ SPSR=31, R13=32, R14=33
		info.add(new ARMRegisterInfo(ARMRegisterNames.SPSR_IRQ.getName(), 31, 32));//ID=31
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13_IRQ.getName(), 32, 32));//ID=32
		info.add(new ARMRegisterInfo(ARMRegisterNames.R14_IRQ.getName(), 33, 32));//ID=33

		// UND SPSR=34, R13=35, R14=36
		info.add(new ARMRegisterInfo(ARMRegisterNames.SPSR_UND.getName(), 34, 32));//ID=34
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13_UND.getName(), 35, 32));//ID=35
		info.add(new ARMRegisterInfo(ARMRegisterNames.R14_UND.getName(), 36, 32));//ID=36

		return info;
	}

	/**
	 * Get the known ARMv7-M register IDs.
	 * 
	 * @return the list of known ARMv7-M register IDs.
	 */
	private static List<ARMRegisterInfo> getARMv7MRegisters()
	{
		// R0..R15 take IDs 0..15 here, one less than in the base list, so IDs from this list must
		// not be mixed with the other lists.
		List<ARMRegisterInfo> info = new ArrayList<ARMRegisterInfo>();

		info.add(new ARMRegisterInfo(ARMRegisterNames.R0.getName(), 0, 32));    //ID=0
		info.add(new ARMRegisterInfo(ARMRegisterNames.R1.getName(), 1, 32));    //ID=1
		info.add(new ARMRegisterInfo(ARMRegisterNames.R2.getName(), 2, 32));    //ID=2
		info.add(new ARMRegisterInfo(ARMRegisterNames.R3.getName(), 3, 32));    //ID=3
		info.add(new ARMRegisterInfo(ARMRegisterNames.R4.getName(), 4, 32));    //ID=4
		info.add(new ARMRegisterInfo(ARMRegisterNames.R5.getName(), 5, 32));    //ID=5
		info.add(new ARMRegisterInfo(ARMRegisterNames.R6.getName(), 6, 32));    //ID=6
		info.add(new ARMRegisterInfo(ARMRegisterNames.R7.getName(), 7, 32));    //ID=7
		info.add(new ARMRegisterInfo(ARMRegisterNames.R8.getName(), 8, 32));    //ID=8
		info.add(new ARMRegisterInfo(ARMRegisterNames.R9.getName(), 9, 32));    //ID=9
		info.add(new ARMRegisterInfo(ARMRegisterNames.R10.getName(), 10, 32));  //ID=10
		info.add(new ARMRegisterInfo(ARMRegisterNames.R11.getName(), 11, 32));  //ID=11
		info.add(new ARMRegisterInfo(ARMRegisterNames.R12.getName(), 12, 32));  //ID=12
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13.getName(), 13, 32));  //ID=13
		info.add(new ARMRegisterInfo(ARMRegisterNames.R14.getName(), 14, 32));  //ID=14
		info.add(new ARMRegisterInfo(ARMRegisterNames.R15.getName(), 15, 32));  //ID=15

		// XPSR and the main and process stack pointers follow R15 as IDs 16..18.
		info.add(new ARMRegisterInfo(ARMRegisterNames.XPSR.getName(), 16, 32)); // ID = 16
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13_MAIN.getName(), 17, 32)); // ID = 17
		info.add(new ARMRegisterInfo(ARMRegisterNames.R13_PROCESS.getName(), 18, 32)); // ID = 18

		return info;
	}

}
