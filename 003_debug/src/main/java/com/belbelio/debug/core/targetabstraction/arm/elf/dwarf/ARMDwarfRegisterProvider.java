/*
 * Maps ARM DWARF register numbers to register names and back, using two static tables filled once
 * when the class is initialised and only read afterwards. The forward table holds one name per
 * number. The reverse table also holds alias names, so several names can resolve to one number
 * while that number resolves to just one name. ARMDwarfParser passes an instance to its superclass
 * and uses lookupName to turn a CIE's return address register number into a name.
 */
package com.belbelio.debug.core.targetabstraction.arm.elf.dwarf;

import com.belbelio.debug.core.imagereader.nelf.dwarf.IArchtitecturalDwarfRegisterNameProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;

import java.util.HashMap;
import java.util.Map;

/**
 * The purpose of this class is to provide the registers names that are possible under the
 * architectural requirements of the ARM processor.
 */
public class ARMDwarfRegisterProvider implements IArchtitecturalDwarfRegisterNameProvider
{
    /**
     * Forward table, written only by add. Numbers never passed to add, such as 48 to 63, 96 to
     * 127, 134 to 143 or 166 to 255, are absent here.
     */
    private static final Map<Long, IRegisterName> numToName = new HashMap<Long, IRegisterName>();
    /**
     * Reverse table, written by both add and addAlias. A later put for the same name replaces the
     * earlier number, which matters for the repeated S registers below.
     */
    private static final Map<IRegisterName, Long> nameToNum = new HashMap<IRegisterName, Long>();


    /**
     * Runs once at class initialisation, before any lookup. Call order matters, because a later
     * add or addAlias for the same key overwrites the earlier entry.
     */
    static
    {
        // Core registers
        add(0, ARMRegisterNames.R0);
        add(1, ARMRegisterNames.R1);
        add(2, ARMRegisterNames.R2);
        add(3, ARMRegisterNames.R3);
        add(4, ARMRegisterNames.R4);
        add(5, ARMRegisterNames.R5);
        add(6, ARMRegisterNames.R6);
        add(7, ARMRegisterNames.R7);
        add(8, ARMRegisterNames.R8);
        add(9, ARMRegisterNames.R9);
        add(10, ARMRegisterNames.R10);
        add(11, ARMRegisterNames.R11);
        add(12, ARMRegisterNames.R12);
        add(13, ARMRegisterNames.SP);
        add(14, ARMRegisterNames.LR);
        add(15, ARMRegisterNames.PC);
        // These aliases follow the add calls for 13 to 15, so lookupName(13) returns SP, while
        // both SP and R13 map back to 13.
        addAlias(13, ARMRegisterNames.R13);
        addAlias(14, ARMRegisterNames.R14);
        addAlias(15, ARMRegisterNames.R15);

        // SFPA register set 1  (S0-S31)
        add(16, ARMRegisterNames.S0);
        add(17, ARMRegisterNames.S1);
        add(18, ARMRegisterNames.S2);
        add(19, ARMRegisterNames.S3);
        add(20, ARMRegisterNames.S4);
        add(21, ARMRegisterNames.S5);
        add(22, ARMRegisterNames.S6);
        add(23, ARMRegisterNames.S7);
        add(24, ARMRegisterNames.S8);
        add(25, ARMRegisterNames.S9);
        add(26, ARMRegisterNames.S10);
        add(27, ARMRegisterNames.S11);
        add(28, ARMRegisterNames.S12);
        add(29, ARMRegisterNames.S13);
        add(30, ARMRegisterNames.S14);
        add(31, ARMRegisterNames.S15);
        add(32, ARMRegisterNames.S16);
        add(33, ARMRegisterNames.S17);
        add(34, ARMRegisterNames.S18);
        add(35, ARMRegisterNames.S19);
        add(36, ARMRegisterNames.S20);
        add(37, ARMRegisterNames.S21);
        add(38, ARMRegisterNames.S22);
        add(39, ARMRegisterNames.S23);
        add(40, ARMRegisterNames.S24);
        add(41, ARMRegisterNames.S25);
        add(42, ARMRegisterNames.S26);
        add(43, ARMRegisterNames.S27);
        add(44, ARMRegisterNames.S28);
        add(45, ARMRegisterNames.S29);
        add(46, ARMRegisterNames.S30);
        add(47, ARMRegisterNames.S31);

        // SFPA register set 2 (S0-S31)
        add(64, ARMRegisterNames.S0);
        // This second range reuses the names S0 to S31 from 16 to 47. numToName keeps both ranges,
        // but nameToNum is overwritten: for S1, lookupName(17) and lookupName(65) both give S1,
        // while lookupRegisterNum(S1) returns 65.
        add(65, ARMRegisterNames.S1);
        add(66, ARMRegisterNames.S2);
        add(67, ARMRegisterNames.S3);
        add(68, ARMRegisterNames.S4);
        add(69, ARMRegisterNames.S5);
        add(70, ARMRegisterNames.S6);
        add(71, ARMRegisterNames.S7);
        add(72, ARMRegisterNames.S8);
        add(73, ARMRegisterNames.S9);
        add(74, ARMRegisterNames.S10);
        add(75, ARMRegisterNames.S11);
        add(76, ARMRegisterNames.S12);
        add(77, ARMRegisterNames.S13);
        add(78, ARMRegisterNames.S14);
        add(79, ARMRegisterNames.S15);
        add(80, ARMRegisterNames.S16);
        add(81, ARMRegisterNames.S17);
        add(82, ARMRegisterNames.S18);
        add(83, ARMRegisterNames.S19);
        add(84, ARMRegisterNames.S20);
        add(85, ARMRegisterNames.S21);
        add(86, ARMRegisterNames.S22);
        add(87, ARMRegisterNames.S23);
        add(88, ARMRegisterNames.S24);
        add(89, ARMRegisterNames.S25);
        add(90, ARMRegisterNames.S26);
        add(91, ARMRegisterNames.S27);
        add(92, ARMRegisterNames.S28);
        add(93, ARMRegisterNames.S29);
        add(94, ARMRegisterNames.S30);
        add(95, ARMRegisterNames.S31);

        // CPSR/SPSR view
        add(128, ARMRegisterNames.SPSR);
        add(129, ARMRegisterNames.SPSR_FIQ);
        add(130, ARMRegisterNames.SPSR_IRQ);
        add(131, ARMRegisterNames.SPSR_ABT);
        add(132, ARMRegisterNames.SPSR_UND);
        add(133, ARMRegisterNames.SPSR_SVC);

        // User Mode
        add(144, ARMRegisterNames.R8_USR);
        add(145, ARMRegisterNames.R9_USR);
        add(146, ARMRegisterNames.R10_USR);
        add(147, ARMRegisterNames.R11_USR);
        add(148, ARMRegisterNames.R12_USR);
        add(149, ARMRegisterNames.R13_USR);
        add(150, ARMRegisterNames.R14_USR);
        // Banked registers: user mode has R8 to R14 at 144 to 150, and FIQ has R8 to R14 at 151 to
        // 157. IRQ, abort, undefined and supervisor modes have only R13 and R14 pairs, from 158 to
        // 165. The SP and LR names are aliases only, so lookupName(149) gives R13_USR, not SP_USR.
        addAlias(149, ARMRegisterNames.SP_USR);
        addAlias(150, ARMRegisterNames.LR_USR);

        // Fast Interrupt (FIQ) mode
        add(151, ARMRegisterNames.R8_FIQ);
        add(152, ARMRegisterNames.R9_FIQ);
        add(153, ARMRegisterNames.R10_FIQ);
        add(154, ARMRegisterNames.R11_FIQ);
        add(155, ARMRegisterNames.R12_FIQ);
        add(156, ARMRegisterNames.R13_FIQ);
        add(157, ARMRegisterNames.R14_FIQ);
        addAlias(156, ARMRegisterNames.SP_FIQ);
        addAlias(157, ARMRegisterNames.LR_FIQ);

        // Interrupt (IRQ) Mode
        add(158, ARMRegisterNames.R13_IRQ);
        add(159, ARMRegisterNames.R14_IRQ);
        addAlias(158, ARMRegisterNames.SP_IRQ);
        addAlias(159, ARMRegisterNames.LR_IRQ);

        // Abort Mode
        add(160, ARMRegisterNames.R13_ABT);
        add(161, ARMRegisterNames.R14_ABT);
        addAlias(160, ARMRegisterNames.SP_ABT);
        addAlias(161, ARMRegisterNames.LR_ABT);

        // Undefined Instruction Mode
        add(162, ARMRegisterNames.R13_UND);
        add(163, ARMRegisterNames.R14_UND);
        addAlias(162, ARMRegisterNames.SP_UND);
        addAlias(163, ARMRegisterNames.LR_UND);

        // Supervisor Mode
        add(164, ARMRegisterNames.R13_SVC);
        add(165, ARMRegisterNames.R14_SVC);
        addAlias(164, ARMRegisterNames.SP_SVC);
        addAlias(165, ARMRegisterNames.LR_SVC);

        // VFP Registers
        add(0x100, ARMRegisterNames.D0);
        // Hex 0x100 to 0x11F is 256 to 287, so D0 to D31 sit above the banked registers, with 166
        // to 255 left unmapped.
        add(0x101, ARMRegisterNames.D1);
        add(0x102, ARMRegisterNames.D2);
        add(0x103, ARMRegisterNames.D3);
        add(0x104, ARMRegisterNames.D4);
        add(0x105, ARMRegisterNames.D5);
        add(0x106, ARMRegisterNames.D6);
        add(0x107, ARMRegisterNames.D7);
        add(0x108, ARMRegisterNames.D8);
        add(0x109, ARMRegisterNames.D9);
        add(0x10A, ARMRegisterNames.D10);
        add(0x10B, ARMRegisterNames.D11);
        add(0x10C, ARMRegisterNames.D12);
        add(0x10D, ARMRegisterNames.D13);
        add(0x10E, ARMRegisterNames.D14);
        add(0x10F, ARMRegisterNames.D15);
        add(0x110, ARMRegisterNames.D16);
        add(0x111, ARMRegisterNames.D17);
        add(0x112, ARMRegisterNames.D18);
        add(0x113, ARMRegisterNames.D19);
        add(0x114, ARMRegisterNames.D20);
        add(0x115, ARMRegisterNames.D21);
        add(0x116, ARMRegisterNames.D22);
        add(0x117, ARMRegisterNames.D23);
        add(0x118, ARMRegisterNames.D24);
        add(0x119, ARMRegisterNames.D25);
        add(0x11A, ARMRegisterNames.D26);
        add(0x11B, ARMRegisterNames.D27);
        add(0x11C, ARMRegisterNames.D28);
        add(0x11D, ARMRegisterNames.D29);
        add(0x11E, ARMRegisterNames.D30);
        add(0x11F, ARMRegisterNames.D31);
    }

    /**
     * Add a complete mapping to the architecture register lookup tables.
     * @param registerNum  the register number to add.
     * @param name  the register name to associate with the register number.
     */
    private static void add(long registerNum, IRegisterName name)
    {
        // A repeated number replaces its earlier forward name, and a repeated name replaces its
        // earlier number in the reverse table.
        numToName.put(registerNum, name);
        nameToNum.put(name, registerNum);
    }

    /**
     * Add a mapping to the architectural register mapping table.  This mapping is lean in
     * that it does not add the corresponding register number mapping to the numToName table
     * but instead just creates an additional alias in the nameToNum table.
     * @param registerNum  the register number to add as an alias.
     * @param name  the register name to associate with the register number.
     */
    private static void addAlias(long registerNum, IRegisterName name)
    {
        // numToName is left untouched, so an alias name is never returned by lookupName.
        nameToNum.put(name, registerNum);
    }

    @Override
    public IRegisterName lookupName(long registerNum)
    {
        // The long argument boxes to Long, matching the table's key type. A number that was never
        // added gives null.
        return numToName.get(registerNum);
    }

    @Override
    public long lookupRegisterNum(IRegisterName registerName)
    {
        // Null here means the name was never passed to add or addAlias.
        Long num = nameToNum.get(registerName);
        // -1 marks an unknown name; every number the static block registers is zero or above, so
        // the two cases cannot collide.
        return num == null ? -1 : num.longValue();
    }

}
