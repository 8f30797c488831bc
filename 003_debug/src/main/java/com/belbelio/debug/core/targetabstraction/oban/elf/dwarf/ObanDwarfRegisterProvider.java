/*
 * Maps register numbers to Oban register names in both directions, for the lookups declared by the
 * implemented interface. A static initializer fills two shared static maps once, when the class is
 * initialized, using add for primary names and addAlias for extra names. The two instance lookups
 * only read those maps. Numbers 0 to 31 map to X0–X30 and SP, 64 to 95 map to V0–V31, and 32 to 63
 * have no entry.
 */
package com.belbelio.debug.core.targetabstraction.oban.elf.dwarf;

import com.belbelio.debug.core.imagereader.nelf.dwarf.IArchtitecturalDwarfRegisterNameProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;

import java.util.HashMap;
import java.util.Map;

public class ObanDwarfRegisterProvider implements IArchtitecturalDwarfRegisterNameProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public IRegisterName lookupName(long registerNum)
    {
        // Boxes the number and looks it up, so any number without an entry, such as 40, yields
        // null. For 30 the result is X30, because the alias LR is never stored in this direction.
        return numToName.get(Long.valueOf(registerNum));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long lookupRegisterNum(IRegisterName registerName)
    {
        Long num = nameToNum.get(registerName);
        // An absent name gives -1 rather than null, so callers must check for -1. Both X30 and LR
        // return 30.
        return num == null ? -1 : num.longValue();
    }

    /**
     * Writes both maps, so a later add with the same number or name overwrites the earlier entry
     * in that map.
     */
    private static void add(long registerNum, IRegisterName registerName)
    {
        numToName.put(Long.valueOf(registerNum), registerName);
        nameToNum.put(registerName, Long.valueOf(registerNum));
    }

    /**
     * Writes only the name-to-number map, so the alias resolves to a number without replacing the
     * primary name that the number resolves back to.
     */
    private static void addAlias(long registerNum, IRegisterName aliasName)
    {
        nameToNum.put(aliasName, Long.valueOf(registerNum));
    }

    /**
     * These declarations must stay above the static block. Static initializers run in textual
     * order, so add would otherwise find the maps still null.
     */
    private static final Map<Long, IRegisterName> numToName = new HashMap<Long, IRegisterName>();
    private static final Map<IRegisterName, Long> nameToNum = new HashMap<IRegisterName, Long>();
    static
    {
        add(0, ObanRegisterNames.X0);
        add(1, ObanRegisterNames.X1);
        add(2, ObanRegisterNames.X2);
        add(3, ObanRegisterNames.X3);
        add(4, ObanRegisterNames.X4);
        add(5, ObanRegisterNames.X5);
        add(6, ObanRegisterNames.X6);
        add(7, ObanRegisterNames.X7);
        add(8, ObanRegisterNames.X8);
        add(9, ObanRegisterNames.X9);
        add(10, ObanRegisterNames.X10);
        add(11, ObanRegisterNames.X11);
        add(12, ObanRegisterNames.X12);
        add(13, ObanRegisterNames.X13);
        add(14, ObanRegisterNames.X14);
        add(15, ObanRegisterNames.X15);
        add(16, ObanRegisterNames.X16);
        add(17, ObanRegisterNames.X17);
        add(18, ObanRegisterNames.X18);
        add(19, ObanRegisterNames.X19);
        add(20, ObanRegisterNames.X20);
        add(21, ObanRegisterNames.X21);
        add(22, ObanRegisterNames.X22);
        add(23, ObanRegisterNames.X23);
        add(24, ObanRegisterNames.X24);
        add(25, ObanRegisterNames.X25);
        add(26, ObanRegisterNames.X26);
        add(27, ObanRegisterNames.X27);
        add(28, ObanRegisterNames.X28);
        add(29, ObanRegisterNames.X29);
        add(30, ObanRegisterNames.X30);
        add(31, ObanRegisterNames.SP);
        addAlias(30, ObanRegisterNames.LR);

        // Vector register Vn maps to 64 + n, so V31 is 95.
        add(64, ObanRegisterNames.V0);
        add(65, ObanRegisterNames.V1);
        add(66, ObanRegisterNames.V2);
        add(67, ObanRegisterNames.V3);
        add(68, ObanRegisterNames.V4);
        add(69, ObanRegisterNames.V5);
        add(70, ObanRegisterNames.V6);
        add(71, ObanRegisterNames.V7);
        add(72, ObanRegisterNames.V8);
        add(73, ObanRegisterNames.V9);
        add(74, ObanRegisterNames.V10);
        add(75, ObanRegisterNames.V11);
        add(76, ObanRegisterNames.V12);
        add(77, ObanRegisterNames.V13);
        add(78, ObanRegisterNames.V14);
        add(79, ObanRegisterNames.V15);
        add(80, ObanRegisterNames.V16);
        add(81, ObanRegisterNames.V17);
        add(82, ObanRegisterNames.V18);
        add(83, ObanRegisterNames.V19);
        add(84, ObanRegisterNames.V20);
        add(85, ObanRegisterNames.V21);
        add(86, ObanRegisterNames.V22);
        add(87, ObanRegisterNames.V23);
        add(88, ObanRegisterNames.V24);
        add(89, ObanRegisterNames.V25);
        add(90, ObanRegisterNames.V26);
        add(91, ObanRegisterNames.V27);
        add(92, ObanRegisterNames.V28);
        add(93, ObanRegisterNames.V29);
        add(94, ObanRegisterNames.V30);
        add(95, ObanRegisterNames.V31);

    }
}
