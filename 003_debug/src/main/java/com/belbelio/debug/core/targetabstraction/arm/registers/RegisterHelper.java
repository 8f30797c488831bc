/*
 * Configures the ARM register sets of a register table for a debug connection. For each set except
 * the one keyed AARCH64, updateRegisterInformation attaches value formatters and preferred display
 * formats, sorts registers into named, prefix-matched and suffix-matched groups, declares prefetch
 * groups and cache dependencies, and applies a two-way alias table between names such as SP and
 * R13. The static tables ALIAS_MAP, CORE_NAMES and VFP_NAMES are built once at class load and
 * shared by every instance. The only instance state is the connection, which addFormatters uses
 * for two things: looking up the float and double types in the symbol table, and reading the
 * target name that picks the XPSR formatter variant.
 */
package com.belbelio.debug.core.targetabstraction.arm.registers;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.IOutputValueStyler;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterFormatter;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.RegisterGroups;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterGroups;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.targetabstraction.AbstractRegisterHelper;
import com.belbelio.debug.output.DSOutputStyler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Helper providing information about the ARM registers
 * 
 */
@SuppressWarnings("nls")
public class RegisterHelper extends AbstractRegisterHelper
{
    /**
     * Used only by addFormatters. It supplies the symbol table for the float and double types and,
     * once cast to IConnectionPrivateImplementation, the target connection name that is tested
     * against M4_NAME_MATCHER.
     */
    private final IConnection connection;

    /**
     * Matched against the whole target connection name. Only the first letter of cortex may be
     * either case, and the 4 must follow an M or m. The separator must be a hyphen, underscore or
     * space. So "ARM Cortex-M4F" and "cortex_m4" match, while "CORTEX-M4" and "Cortex M3" do not.
     */
    private static final Pattern M4_NAME_MATCHER = Pattern.compile(".*[Cc]ortex[-_ ][Mm]4.*");

    // Register aliases
    public static final Map<IRegisterName, IRegisterName> ALIAS_MAP;

    /**
     * Builds ALIAS_MAP once at class load. The forward entries map each short name (SP, LR, PC,
     * their mode-suffixed forms, SP_MAIN and SP_PROCESS) to its numbered register. The loop below
     * then adds the reverse of each entry, so a lookup works from either side: SP gives R13 and
     * R13 gives SP.
     */
    static
    {
        // A LinkedHashMap keeps the forward pairs in the order written here, ahead of the reverse
        // pairs that the loop appends.
        Map<IRegisterName, IRegisterName> builder = new LinkedHashMap<IRegisterName, IRegisterName>();

        // Only SP, LR and PC get generic aliases. Each banked mode below pairs its SP and LR with
        // the numbered R13 and R14 copies of that mode.
        builder.put(ARMRegisterNames.SP, ARMRegisterNames.R13);
        builder.put(ARMRegisterNames.LR, ARMRegisterNames.R14);
        builder.put(ARMRegisterNames.PC, ARMRegisterNames.R15);

        builder.put(ARMRegisterNames.SP_FIQ, ARMRegisterNames.R13_FIQ);
        builder.put(ARMRegisterNames.LR_FIQ, ARMRegisterNames.R14_FIQ);

        builder.put(ARMRegisterNames.SP_SVC, ARMRegisterNames.R13_SVC);
        builder.put(ARMRegisterNames.LR_SVC, ARMRegisterNames.R14_SVC);

        builder.put(ARMRegisterNames.SP_ABT, ARMRegisterNames.R13_ABT);
        builder.put(ARMRegisterNames.LR_ABT, ARMRegisterNames.R14_ABT);

        builder.put(ARMRegisterNames.SP_IRQ, ARMRegisterNames.R13_IRQ);
        builder.put(ARMRegisterNames.LR_IRQ, ARMRegisterNames.R14_IRQ);

        builder.put(ARMRegisterNames.SP_UND, ARMRegisterNames.R13_UND);
        builder.put(ARMRegisterNames.LR_UND, ARMRegisterNames.R14_UND);

        builder.put(ARMRegisterNames.SP_USR, ARMRegisterNames.R13_USR);
        builder.put(ARMRegisterNames.LR_USR, ARMRegisterNames.R14_USR);

        builder.put(ARMRegisterNames.SP_MON, ARMRegisterNames.R13_MON);
        builder.put(ARMRegisterNames.LR_MON, ARMRegisterNames.R14_MON);

        builder.put(ARMRegisterNames.SP_HYP, ARMRegisterNames.R13_HYP);
        builder.put(ARMRegisterNames.LR_HYP, ARMRegisterNames.R14_HYP);

        // SP_MAIN and SP_PROCESS have only a stack-pointer alias; this table has no LR counterpart
        // for either of them.
        builder.put(ARMRegisterNames.SP_MAIN, ARMRegisterNames.R13_MAIN);
        builder.put(ARMRegisterNames.SP_PROCESS, ARMRegisterNames.R13_PROCESS);

        // For each mapping, add the reverse too.
        Set<IRegisterName> keys = new HashSet<IRegisterName>(builder.keySet());

        // The loop iterates over a copy of the forward keys because its body inserts new keys into
        // builder. Iterating builder.keySet() directly while putting would throw
        // ConcurrentModificationException. Because the copy is a HashSet, the reverse entries are
        // appended in no fixed order.
        for (IRegisterName key : keys)
        {
            IRegisterName target = builder.get(key);
            // Adds the reverse pair. For example, the forward entry SP_FIQ -> R13_FIQ leads to
            // R13_FIQ -> SP_FIQ being put here.
            builder.put(target, key); // reverse
        }

        // Publishes builder only through a read-only view, so put or remove on ALIAS_MAP throws
        // UnsupportedOperationException. builder is a local that never escapes this block, so the
        // map cannot change after class initialisation.
        ALIAS_MAP = Collections.unmodifiableMap(builder);
    }

    /**
     * The names that defineGroups places in the core group. The set is filled in the static block
     * below and not changed afterwards in this class. It holds the numbered names R0-R15, the
     * aliases SP, LR and PC, and the status registers CPSR and XPSR.
     */
    private static final HashSet<IRegisterName> CORE_NAMES = new HashSet<IRegisterName>();

    /**
     * The names that defineGroups places in the VFP group: the double registers D0-D31, the single
     * registers S0-S31, and five floating-point control and ID registers.
     */
    private static final HashSet<IRegisterName> VFP_NAMES = new HashSet<IRegisterName>();

    /**
     * Runs once at class load, after the alias block above, because static initialisers execute in
     * textual order. Neither set refers to ALIAS_MAP.
     */
    static
    {
        CORE_NAMES.add(ARMRegisterNames.R0);
        CORE_NAMES.add(ARMRegisterNames.R1);
        CORE_NAMES.add(ARMRegisterNames.R2);
        CORE_NAMES.add(ARMRegisterNames.R3);
        CORE_NAMES.add(ARMRegisterNames.R4);
        CORE_NAMES.add(ARMRegisterNames.R5);
        CORE_NAMES.add(ARMRegisterNames.R6);
        CORE_NAMES.add(ARMRegisterNames.R6);
        CORE_NAMES.add(ARMRegisterNames.R7);
        CORE_NAMES.add(ARMRegisterNames.R8);
        CORE_NAMES.add(ARMRegisterNames.R9);
        CORE_NAMES.add(ARMRegisterNames.R10);
        CORE_NAMES.add(ARMRegisterNames.R11);
        CORE_NAMES.add(ARMRegisterNames.R12);
        CORE_NAMES.add(ARMRegisterNames.R13);
        CORE_NAMES.add(ARMRegisterNames.R14);
        CORE_NAMES.add(ARMRegisterNames.R15);
        // The alias names are listed alongside R13-R15 so that both spellings are in the set
        // passed to defNamedGroup.
        CORE_NAMES.add(ARMRegisterNames.LR);
        CORE_NAMES.add(ARMRegisterNames.SP);
        CORE_NAMES.add(ARMRegisterNames.PC);
        // Both status-register names are listed here, matching the first prefetch group, which
        // also starts with CPSR and XPSR.
        CORE_NAMES.add(ARMRegisterNames.CPSR);
        CORE_NAMES.add(ARMRegisterNames.XPSR);

        // D0-D31 are the same names used by the double-float prefetch group and by the FLOAT
        // display-format entries in addFormatters.
        VFP_NAMES.add(ARMRegisterNames.D0);
        VFP_NAMES.add(ARMRegisterNames.D1);
        VFP_NAMES.add(ARMRegisterNames.D2);
        VFP_NAMES.add(ARMRegisterNames.D3);
        VFP_NAMES.add(ARMRegisterNames.D4);
        VFP_NAMES.add(ARMRegisterNames.D5);
        VFP_NAMES.add(ARMRegisterNames.D6);
        VFP_NAMES.add(ARMRegisterNames.D7);
        VFP_NAMES.add(ARMRegisterNames.D8);
        VFP_NAMES.add(ARMRegisterNames.D9);
        VFP_NAMES.add(ARMRegisterNames.D10);
        VFP_NAMES.add(ARMRegisterNames.D11);
        VFP_NAMES.add(ARMRegisterNames.D12);
        VFP_NAMES.add(ARMRegisterNames.D13);
        VFP_NAMES.add(ARMRegisterNames.D14);
        VFP_NAMES.add(ARMRegisterNames.D15);
        VFP_NAMES.add(ARMRegisterNames.D16);
        VFP_NAMES.add(ARMRegisterNames.D17);
        VFP_NAMES.add(ARMRegisterNames.D18);
        VFP_NAMES.add(ARMRegisterNames.D19);
        VFP_NAMES.add(ARMRegisterNames.D20);
        VFP_NAMES.add(ARMRegisterNames.D21);
        VFP_NAMES.add(ARMRegisterNames.D22);
        VFP_NAMES.add(ARMRegisterNames.D23);
        VFP_NAMES.add(ARMRegisterNames.D24);
        VFP_NAMES.add(ARMRegisterNames.D25);
        VFP_NAMES.add(ARMRegisterNames.D26);
        VFP_NAMES.add(ARMRegisterNames.D27);
        VFP_NAMES.add(ARMRegisterNames.D28);
        VFP_NAMES.add(ARMRegisterNames.D29);
        VFP_NAMES.add(ARMRegisterNames.D30);
        VFP_NAMES.add(ARMRegisterNames.D31);

        // S0-S31 are the same names as the single-float prefetch group.
        VFP_NAMES.add(ARMRegisterNames.S0);
        VFP_NAMES.add(ARMRegisterNames.S1);
        VFP_NAMES.add(ARMRegisterNames.S2);
        VFP_NAMES.add(ARMRegisterNames.S3);
        VFP_NAMES.add(ARMRegisterNames.S4);
        VFP_NAMES.add(ARMRegisterNames.S5);
        VFP_NAMES.add(ARMRegisterNames.S6);
        VFP_NAMES.add(ARMRegisterNames.S7);
        VFP_NAMES.add(ARMRegisterNames.S8);
        VFP_NAMES.add(ARMRegisterNames.S9);
        VFP_NAMES.add(ARMRegisterNames.S10);
        VFP_NAMES.add(ARMRegisterNames.S11);
        VFP_NAMES.add(ARMRegisterNames.S12);
        VFP_NAMES.add(ARMRegisterNames.S13);
        VFP_NAMES.add(ARMRegisterNames.S14);
        VFP_NAMES.add(ARMRegisterNames.S15);
        VFP_NAMES.add(ARMRegisterNames.S16);
        VFP_NAMES.add(ARMRegisterNames.S17);
        VFP_NAMES.add(ARMRegisterNames.S18);
        VFP_NAMES.add(ARMRegisterNames.S19);
        VFP_NAMES.add(ARMRegisterNames.S20);
        VFP_NAMES.add(ARMRegisterNames.S21);
        VFP_NAMES.add(ARMRegisterNames.S22);
        VFP_NAMES.add(ARMRegisterNames.S23);
        VFP_NAMES.add(ARMRegisterNames.S24);
        VFP_NAMES.add(ARMRegisterNames.S25);
        VFP_NAMES.add(ARMRegisterNames.S26);
        VFP_NAMES.add(ARMRegisterNames.S27);
        VFP_NAMES.add(ARMRegisterNames.S28);
        VFP_NAMES.add(ARMRegisterNames.S29);
        VFP_NAMES.add(ARMRegisterNames.S30);
        VFP_NAMES.add(ARMRegisterNames.S31);

        // These five control and ID names are the same five that make up the last prefetch group.
        VFP_NAMES.add(ARMRegisterNames.FPEXC);
        VFP_NAMES.add(ARMRegisterNames.FPSCR);
        VFP_NAMES.add(ARMRegisterNames.FPSID);
        VFP_NAMES.add(ARMRegisterNames.MVFR0);
        VFP_NAMES.add(ARMRegisterNames.MVFR1);
    }

    /**
     * Constructor
     * 
     * @param connection a handle to the connection
     */
    public RegisterHelper(IConnection connection)
    {
        // Stores the connection without any check. A null here only shows up when addFormatters
        // dereferences it.
        this.connection = connection;
    }

    /**
     * Entry point. For each register set it runs, in this order: addFormatters on the set's root
     * group, defineGroups, definePrefetchGroups, enableCaching, defineAccess on the root group,
     * and defineAliases with ALIAS_MAP. There is no try/catch, so an exception from any step stops
     * the loop. Later register sets stay unprocessed, while earlier ones keep their changes.
     */
    public void updateRegisterInformation(IRegisterTable registerTable, IArchitecture architecture)
            throws RegisterException, PropertyException, DebugException
    {
        // Each set is handled independently. An empty list from listRegisterSets makes the whole
        // method a no-op.
        for (IRegisterSet registerSet : registerTable.listRegisterSets())
        {
            // Skip the AARCH64 registerset
            if (registerSet.getKey().equals(new RegisterSetKey("AARCH64")))
            {
                // Skips the set whose key equals a newly built RegisterSetKey for "AARCH64". None
                // of the formatters, groups, prefetch groups, caching, access or aliases below are
                // configured for it.
                continue;
            }

            // add user friendly formatters
            addFormatters(registerSet.getRootRegisterGroup(), architecture);

            // Register groups and prefetch groups
            defineGroups(registerSet);
            // definePrefetchGroups and enableCaching take the whole register set. addFormatters
            // and defineAccess, by contrast, are handed getRootRegisterGroup().
            definePrefetchGroups(registerSet);

            // Register caching
            enableCaching(registerSet);

            // Register access
            defineAccess(registerSet.getRootRegisterGroup());

            // Define register aliases
            defineAliases(registerSet, ALIAS_MAP);
        }
    }

    /**
     * Declares twelve prefetch groups. Each is a fixed list of names passed to the inherited
     * defineRegisterPrefetchGroup together with ALIAS_MAP. The first holds the status registers
     * and the current-mode R0-R12, SP and LR. Each processor mode then gets one group with its
     * SPSR, banked SP and banked LR; FIQ also includes its banked R8-R12. A user-mode group holds
     * the _USR copies of R8-R12, SP and LR. The last three cover D0-D31, S0-S31 and the
     * floating-point control registers. PC is not listed in any group.
     */
    private void definePrefetchGroups(IRegisterSet registerSet) throws DebugException
    {
        // Current CPSR, XPSR and user mode registers.
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.CPSR,
                        ARMRegisterNames.XPSR,
                        ARMRegisterNames.R0,
                        ARMRegisterNames.R1,
                        ARMRegisterNames.R2,
                        ARMRegisterNames.R3,
                        ARMRegisterNames.R4,
                        ARMRegisterNames.R5,
                        ARMRegisterNames.R6,
                        ARMRegisterNames.R7,
                        ARMRegisterNames.R8,
                        ARMRegisterNames.R9,
                        ARMRegisterNames.R10,
                        ARMRegisterNames.R11,
                        ARMRegisterNames.R12,
                        ARMRegisterNames.SP,
                        ARMRegisterNames.LR),
                RegisterHelper.ALIAS_MAP);

        // Abort mode registers.
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.SPSR_ABT,
                        ARMRegisterNames.SP_ABT,
                        ARMRegisterNames.LR_ABT),
                RegisterHelper.ALIAS_MAP);

        // FIQ mode registers.
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.SPSR_FIQ,
                        ARMRegisterNames.R8_FIQ,
                        ARMRegisterNames.R9_FIQ,
                        ARMRegisterNames.R10_FIQ,
                        ARMRegisterNames.R11_FIQ,
                        ARMRegisterNames.R12_FIQ,
                        ARMRegisterNames.SP_FIQ,
                        ARMRegisterNames.LR_FIQ),
                RegisterHelper.ALIAS_MAP);

        // IRQ mode registers.
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.SPSR_IRQ,
                        ARMRegisterNames.SP_IRQ,
                        ARMRegisterNames.LR_IRQ),
                RegisterHelper.ALIAS_MAP);

        // Monitor mode registers.
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.SPSR_MON,
                        ARMRegisterNames.SP_MON,
                        ARMRegisterNames.LR_MON),
                RegisterHelper.ALIAS_MAP);

        // Supervisors mode registers.
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.SPSR_SVC,
                        ARMRegisterNames.SP_SVC,
                        ARMRegisterNames.LR_SVC),
                RegisterHelper.ALIAS_MAP);

        // Undefined mode registers.
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.SPSR_UND,
                        ARMRegisterNames.SP_UND,
                        ARMRegisterNames.LR_UND),
                RegisterHelper.ALIAS_MAP);

        // Hypervisor mode registers.
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.SPSR_HYP,
                        ARMRegisterNames.SP_HYP,
                        ARMRegisterNames.LR_HYP),
                RegisterHelper.ALIAS_MAP);

        // User mode registers (excluding core registers).
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.R8_USR,
                        ARMRegisterNames.R9_USR,
                        ARMRegisterNames.R10_USR,
                        ARMRegisterNames.R11_USR,
                        ARMRegisterNames.R12_USR,
                        ARMRegisterNames.SP_USR,
                        ARMRegisterNames.LR_USR),
                RegisterHelper.ALIAS_MAP);

        // Double floats.
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.D0,
                        ARMRegisterNames.D1,
                        ARMRegisterNames.D2,
                        ARMRegisterNames.D3,
                        ARMRegisterNames.D4,
                        ARMRegisterNames.D5,
                        ARMRegisterNames.D6,
                        ARMRegisterNames.D7,
                        ARMRegisterNames.D8,
                        ARMRegisterNames.D9,
                        ARMRegisterNames.D10,
                        ARMRegisterNames.D11,
                        ARMRegisterNames.D12,
                        ARMRegisterNames.D13,
                        ARMRegisterNames.D14,
                        ARMRegisterNames.D15,
                        ARMRegisterNames.D16,
                        ARMRegisterNames.D17,
                        ARMRegisterNames.D18,
                        ARMRegisterNames.D19,
                        ARMRegisterNames.D20,
                        ARMRegisterNames.D21,
                        ARMRegisterNames.D22,
                        ARMRegisterNames.D23,
                        ARMRegisterNames.D24,
                        ARMRegisterNames.D25,
                        ARMRegisterNames.D26,
                        ARMRegisterNames.D27,
                        ARMRegisterNames.D28,
                        ARMRegisterNames.D29,
                        ARMRegisterNames.D30,
                        ARMRegisterNames.D31),
                RegisterHelper.ALIAS_MAP);

        // Single floats
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.S0,
                        ARMRegisterNames.S1,
                        ARMRegisterNames.S2,
                        ARMRegisterNames.S3,
                        ARMRegisterNames.S4,
                        ARMRegisterNames.S5,
                        ARMRegisterNames.S6,
                        ARMRegisterNames.S7,
                        ARMRegisterNames.S8,
                        ARMRegisterNames.S9,
                        ARMRegisterNames.S10,
                        ARMRegisterNames.S11,
                        ARMRegisterNames.S12,
                        ARMRegisterNames.S13,
                        ARMRegisterNames.S14,
                        ARMRegisterNames.S15,
                        ARMRegisterNames.S16,
                        ARMRegisterNames.S17,
                        ARMRegisterNames.S18,
                        ARMRegisterNames.S19,
                        ARMRegisterNames.S20,
                        ARMRegisterNames.S21,
                        ARMRegisterNames.S22,
                        ARMRegisterNames.S23,
                        ARMRegisterNames.S24,
                        ARMRegisterNames.S25,
                        ARMRegisterNames.S26,
                        ARMRegisterNames.S27,
                        ARMRegisterNames.S28,
                        ARMRegisterNames.S29,
                        ARMRegisterNames.S30,
                        ARMRegisterNames.S31),
                RegisterHelper.ALIAS_MAP);

        // The floating-point control and ID group: FPEXC, FPSCR, FPSID, MVFR0 and MVFR1, the same
        // names that close VFP_NAMES.
        defineRegisterPrefetchGroup(
                registerSet,
                Arrays.asList(ARMRegisterNames.FPEXC,
                        ARMRegisterNames.FPSCR,
                        ARMRegisterNames.FPSID,
                        ARMRegisterNames.MVFR0,
                        ARMRegisterNames.MVFR1),
                RegisterHelper.ALIAS_MAP);
    }

    /**
     * Declares cache dependencies through repeated calls to the inherited enableRegisterCaching,
     * each pairing an alsoRead list with an alsoClear list and passing ALIAS_MAP. Banked names are
     * paired in both directions. For example, R8 names R8_FIQ and R8_USR to clear, and a later
     * call reads R8_FIQ and R8_USR with R8 to clear. SP and LR are paired the same way with every
     * mode-suffixed copy.
     */
    private void enableCaching(IRegisterSet registerSet) throws DebugException
    {
        // Both locals are reassigned between calls and read only at each enableRegisterCaching
        // call. Whenever a list is not reassigned, the value from the previous call is passed
        // again.
        Collection<IRegisterName> alsoRead;
        Collection<IRegisterName> alsoClear;

        // Starts empty and is not reassigned until the R8 section, so the eight calls for R0-R7
        // each pass an empty clear list.
        alsoClear = Collections.emptyList();

        // R0 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R0);
        // R0 alone: with the empty alsoClear, this call links no other register.
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R1 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R1);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R2 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R2);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R3 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R3);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R4 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R4);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R5 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R5);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R6 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R6);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R7 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R7);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R8 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R8);
        // From here until the PC call, alsoClear is reassigned before every call. Each R8-R12 call
        // names the FIQ and user-mode copies of the same register number.
        alsoClear = Arrays.asList(ARMRegisterNames.R8_FIQ, ARMRegisterNames.R8_USR);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R9 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R9);
        alsoClear = Arrays.asList(ARMRegisterNames.R9_FIQ, ARMRegisterNames.R9_USR);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R10 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R10);
        alsoClear = Arrays.asList(ARMRegisterNames.R10_FIQ, ARMRegisterNames.R10_USR);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R11 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R11);
        alsoClear = Arrays.asList(ARMRegisterNames.R11_FIQ, ARMRegisterNames.R11_USR);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // R12 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R12);
        alsoClear = Arrays.asList(ARMRegisterNames.R12_FIQ, ARMRegisterNames.R12_USR);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // Banked FIQ and user mode R8-R12 access.
        alsoRead = Arrays.asList(ARMRegisterNames.R8_FIQ,
                ARMRegisterNames.R8_USR);
        // The reverse of the R8 call: the two banked copies are read together and plain R8 is
        // named for clearing. The calls for R9-R12 that follow repeat the same shape.
        alsoClear = Arrays.asList(ARMRegisterNames.R8);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        alsoRead = Arrays.asList(ARMRegisterNames.R9_FIQ,
                ARMRegisterNames.R9_USR);
        alsoClear = Arrays.asList(ARMRegisterNames.R9);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        alsoRead = Arrays.asList(ARMRegisterNames.R10_FIQ,
                ARMRegisterNames.R10_USR);
        alsoClear = Arrays.asList(ARMRegisterNames.R10);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        alsoRead = Arrays.asList(ARMRegisterNames.R11_FIQ,
                ARMRegisterNames.R11_USR);
        alsoClear = Arrays.asList(ARMRegisterNames.R11);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        alsoRead = Arrays.asList(ARMRegisterNames.R12_FIQ,
                ARMRegisterNames.R12_USR);
        alsoClear = Arrays.asList(ARMRegisterNames.R12);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // SP names ten mode-specific stack pointers to clear, including SP_MAIN and SP_PROCESS,
        // which have no counterpart in the LR calls below.
        alsoRead = Arrays.asList(ARMRegisterNames.SP);
        alsoClear = Arrays.asList(ARMRegisterNames.SP_ABT,
                ARMRegisterNames.SP_FIQ,
                ARMRegisterNames.SP_IRQ,
                ARMRegisterNames.SP_MON,
                ARMRegisterNames.SP_SVC,
                ARMRegisterNames.SP_UND,
                ARMRegisterNames.SP_USR,
                ARMRegisterNames.SP_HYP,
                ARMRegisterNames.SP_MAIN,
                ARMRegisterNames.SP_PROCESS);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // Write to any mode banked register writes the default mode (SP).
        alsoRead = Arrays.asList(ARMRegisterNames.SP_ABT,
                ARMRegisterNames.SP_FIQ,
                ARMRegisterNames.SP_IRQ,
                ARMRegisterNames.SP_MON,
                ARMRegisterNames.SP_SVC,
                ARMRegisterNames.SP_UND,
                ARMRegisterNames.SP_USR,
                ARMRegisterNames.SP_HYP,
                ARMRegisterNames.SP_MAIN,
                ARMRegisterNames.SP_PROCESS);
        // The ten names listed above share one clear list containing only SP, mirroring the
        // previous call.
        alsoClear = Arrays.asList(ARMRegisterNames.SP);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // LR names eight mode-suffixed link registers to clear. Unlike SP, there are no MAIN or
        // PROCESS variants.
        alsoRead = Arrays.asList(ARMRegisterNames.LR);
        alsoClear = Arrays.asList(ARMRegisterNames.LR_ABT,
                ARMRegisterNames.LR_FIQ,
                ARMRegisterNames.LR_IRQ,
                ARMRegisterNames.LR_MON,
                ARMRegisterNames.LR_SVC,
                ARMRegisterNames.LR_UND,
                ARMRegisterNames.LR_USR,
                ARMRegisterNames.LR_HYP);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // Write to any mode banked register writes the default mode (LR).
        alsoRead = Arrays.asList(ARMRegisterNames.LR_ABT,
                ARMRegisterNames.LR_FIQ,
                ARMRegisterNames.LR_IRQ,
                ARMRegisterNames.LR_MON,
                ARMRegisterNames.LR_SVC,
                ARMRegisterNames.LR_UND,
                ARMRegisterNames.LR_USR,
                ARMRegisterNames.LR_HYP);
        alsoClear = Arrays.asList(ARMRegisterNames.LR);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // PC access.
        alsoRead = Arrays.asList(ARMRegisterNames.PC);
        // PC gets an explicitly empty clear list, because alsoClear still held the banked LR list
        // from the previous call.
        alsoClear = Collections.emptyList();
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // CPSR access.
        alsoRead = Arrays.asList(ARMRegisterNames.CPSR);
        // CPSR clears R8-R12, SP and LR, the names whose banked copy changes with the processor
        // mode held in CPSR. R0-R7 and PC are not banked by mode and are left out.
        alsoClear = Arrays.asList(ARMRegisterNames.R8,
                ARMRegisterNames.R9,
                ARMRegisterNames.R10,
                ARMRegisterNames.R11,
                ARMRegisterNames.R12,
                ARMRegisterNames.SP,
                ARMRegisterNames.LR);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // Reset once to empty, then reused for all seven SPSR calls and for XPSR. Any call that
        // needs a non-empty clear list must reassign alsoClear first.
        alsoClear = Collections.emptyList();

        // SPSR access.
        alsoRead = Arrays.asList(ARMRegisterNames.SPSR_ABT);
        // Each SPSR gets its own call with the shared empty clear list.
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        alsoRead = Arrays.asList(ARMRegisterNames.SPSR_FIQ);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        alsoRead = Arrays.asList(ARMRegisterNames.SPSR_IRQ);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        alsoRead = Arrays.asList(ARMRegisterNames.SPSR_MON);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        alsoRead = Arrays.asList(ARMRegisterNames.SPSR_SVC);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        alsoRead = Arrays.asList(ARMRegisterNames.SPSR_UND);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        alsoRead = Arrays.asList(ARMRegisterNames.SPSR_HYP);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // XPSR access.
        alsoRead = Arrays.asList(ARMRegisterNames.XPSR);
        // XPSR also uses the empty clear list set at the start of the SPSR section.
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

        // CONTROL access also clears SP.
        alsoRead = Arrays.asList(ARMRegisterNames.CONTROL);
        // SP is assigned as a fresh list here, because alsoClear was emptied for the SPSR and XPSR
        // calls.
        alsoClear = Arrays.asList(ARMRegisterNames.SP);
        enableRegisterCaching(registerSet, alsoRead, alsoClear, ALIAS_MAP);

    }

    /**
     * Defines register groups in three ways. CORE_NAMES and VFP_NAMES are explicit name sets,
     * handed to defNamedGroup with the group constants. The CP14_ and CP15_ groups are defined by
     * name prefix. The eight groups for the processor modes are defined by name suffix. The prefix
     * and suffix calls pass the group's name string rather than the group constant.
     */
    private void defineGroups(IRegisterSet registerSet) throws RegisterException, PropertyException, DebugException
    {
        // core registers
        defNamedGroup(registerSet, CORE_NAMES, RegisterGroups.CORE);

        // VFP registers
        defNamedGroup(registerSet, VFP_NAMES, ARMRegisterGroups.VFP);

        // The prefix string includes the trailing underscore, the form used by the coprocessor
        // register names this group is meant to gather.
        defineRegisterGroupStartsWith(registerSet, "CP14_", ARMRegisterGroups.CP14.getName());

        defineRegisterGroupStartsWith(registerSet, "CP15_", ARMRegisterGroups.CP15.getName());

        // Each suffix includes the leading underscore, the form used by mode-banked names such as
        // SPSR_ABT, SP_ABT and LR_ABT.
        defineRegisterGroupEndsWith(registerSet, "_ABT", ARMRegisterGroups.ABT.getName());
        defineRegisterGroupEndsWith(registerSet, "_FIQ", ARMRegisterGroups.FIQ.getName());
        defineRegisterGroupEndsWith(registerSet, "_IRQ", ARMRegisterGroups.IRQ.getName());
        defineRegisterGroupEndsWith(registerSet, "_MON", ARMRegisterGroups.MON.getName());
        defineRegisterGroupEndsWith(registerSet, "_SVC", ARMRegisterGroups.SVC.getName());
        defineRegisterGroupEndsWith(registerSet, "_UND", ARMRegisterGroups.UND.getName());
        defineRegisterGroupEndsWith(registerSet, "_USR", ARMRegisterGroups.USR.getName());

        // The _HYP names, such as SPSR_HYP, SP_HYP and LR_HYP, are grouped the same way as the
        // seven modes above.
        defineRegisterGroupEndsWith(registerSet, "_HYP", ARMRegisterGroups.HYP.getName());
    }

    /**
     * Recursively assigns a preferred display format and a value formatter to each register under
     * group, never replacing either one if the register already has it. Display formats come from
     * a name table: HEX for the stack, link and program-counter names and the status registers,
     * FLOAT for D and S names. Formatters come from a second table for CPSR and the SPSRs, then
     * from a target-dependent choice for XPSR, and otherwise from the register's preferred display
     * format. All formatters and both tables are rebuilt on each recursive call.
     */
    private void addFormatters(IRegisterGroup group, IArchitecture architecture)
            throws DebugException, FeatureNotSupportedException, PropertyException, RegisterException, RegisterNotFoundException
    {
        // The fallback for any preferred display format other than INT, UINT, BOOL and FLOAT, such
        // as the HEX assigned to PC, SP and LR.
        IRegisterFormatter addressFormatter = new ARMAddressRegisterFormatter();
        IRegisterFormatter cpsrFormatter = new ARMCPSRRegisterFormatter();
        // Two XPSR formatter variants. The constructor flag marks the one chosen when the target
        // name matches M4_NAME_MATCHER.
        IRegisterFormatter xpsrFormatter = new ARMXPSRRegisterFormatter(false);
        IRegisterFormatter xpsrFormatterM4 = new ARMXPSRRegisterFormatter(true);
        IOutputValueStyler styler = new DSOutputStyler();

        // The base types "float" and "double" are looked up in the connection's symbol table each
        // time this method runs. floatFormatter and doubleFormatter wrap them and share one
        // DSOutputStyler.
        ISymbolTable symtab = connection.getSymbolController().getSymbolTable();
        ITypeSymbol floatType = SymbolUtil.findBaseTypeSymbol(symtab, "float");
        ITypeSymbol doubleType = SymbolUtil.findBaseTypeSymbol(symtab, "double");
        IRegisterFormatter floatFormatter = new ARMRegisterFormatter(floatType, styler);
        IRegisterFormatter doubleFormatter = new ARMRegisterFormatter(doubleType, styler);
        // keys must be uppercase - the loop upper-cases each register name before the lookup
        Map<String, IRegisterFormatter> formatterRegisterNames = new HashMap<String, IRegisterFormatter>();
        // Eight entries share cpsrFormatter: CPSR and the seven SPSR copies. XPSR is absent from
        // this table; it is handled by the name test further down, where the formatter depends on
        // the target name.
        formatterRegisterNames.put(ARMRegisterNames.CPSR.getName().toUpperCase(), cpsrFormatter);
        formatterRegisterNames.put(ARMRegisterNames.SPSR_ABT.getName().toUpperCase(), cpsrFormatter);
        formatterRegisterNames.put(ARMRegisterNames.SPSR_FIQ.getName().toUpperCase(), cpsrFormatter);
        formatterRegisterNames.put(ARMRegisterNames.SPSR_IRQ.getName().toUpperCase(), cpsrFormatter);
        formatterRegisterNames.put(ARMRegisterNames.SPSR_SVC.getName().toUpperCase(), cpsrFormatter);
        formatterRegisterNames.put(ARMRegisterNames.SPSR_UND.getName().toUpperCase(), cpsrFormatter);
        formatterRegisterNames.put(ARMRegisterNames.SPSR_HYP.getName().toUpperCase(), cpsrFormatter);
        formatterRegisterNames.put(ARMRegisterNames.SPSR_MON.getName().toUpperCase(), cpsrFormatter);

        // keys must be uppercase - the loop upper-cases each register name before the lookup
        Map<String, DisplayFormat> preferedDisplayFormat = new HashMap<String, DisplayFormat>();
        // HEX entries cover both the short names (PC, LR, SP and their mode variants) and their
        // numbered forms (R13-R15 and their mode copies). The table is keyed by the register's own
        // name and does not consult ALIAS_MAP.
        preferedDisplayFormat.put(ARMRegisterNames.PC.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.LR.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SP.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.LR_ABT.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.LR_FIQ.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.LR_SVC.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.LR_UND.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.LR_USR.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.LR_HYP.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.LR_MON.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SP_ABT.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SP_FIQ.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SP_SVC.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SP_UND.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SP_USR.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SP_HYP.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SP_MON.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R15.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R14.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R13.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R14_ABT.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R14_FIQ.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R14_SVC.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R14_UND.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R14_USR.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R14_HYP.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R14_MON.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R13_ABT.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R13_FIQ.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R13_SVC.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R13_UND.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R13_USR.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R13_HYP.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.R13_MON.getName().toUpperCase(), DisplayFormat.HEX);
        // The status registers also get HEX, so they already have a preferred format when the
        // formatter step runs. Their formatter still comes from the CPSR table or the XPSR test,
        // both of which are checked first.
        preferedDisplayFormat.put(ARMRegisterNames.CPSR.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SPSR_ABT.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SPSR_FIQ.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SPSR_IRQ.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SPSR_SVC.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SPSR_UND.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SPSR_HYP.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.SPSR_MON.getName().toUpperCase(), DisplayFormat.HEX);
        preferedDisplayFormat.put(ARMRegisterNames.XPSR.getName().toUpperCase(), DisplayFormat.HEX);

        // FLOAT is assigned here regardless of register size. The formatter step later splits
        // FLOAT registers into the float and double formatters by size.
        preferedDisplayFormat.put(ARMRegisterNames.D0.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D1.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D2.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D3.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D4.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D5.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D6.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D7.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D8.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D9.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D10.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D11.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D12.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D13.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D14.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D15.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D16.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D17.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D18.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D19.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D20.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D21.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D22.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D23.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D24.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D25.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D26.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D27.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D28.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D29.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D30.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.D31.getName().toUpperCase(), DisplayFormat.FLOAT);

        preferedDisplayFormat.put(ARMRegisterNames.S0.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S1.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S2.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S3.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S4.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S5.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S6.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S7.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S8.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S9.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S10.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S11.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S12.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S13.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S14.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S15.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S16.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S17.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S18.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S19.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S20.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S21.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S22.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S23.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S24.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S25.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S26.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S27.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S28.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S29.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S30.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S31.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S32.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S33.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S34.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S35.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S36.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S37.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S38.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S39.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S30.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S31.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S32.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S33.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S34.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S35.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S36.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S37.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S38.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S39.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S40.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S41.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S42.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S43.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S44.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S45.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S46.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S47.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S48.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S49.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S50.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S51.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S52.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S53.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S54.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S55.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S56.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S57.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S58.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S59.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S60.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S61.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S62.getName().toUpperCase(), DisplayFormat.FLOAT);
        preferedDisplayFormat.put(ARMRegisterNames.S63.getName().toUpperCase(), DisplayFormat.FLOAT);

        // Only registers directly in this group are visited here; subgroups are handled by the
        // recursion at the end. The walk is therefore depth-first, with a group's own registers
        // done before its children.
        for (IRegister register : group.listRegisters())
        {
            // An existing preferred format is never overwritten. Running this method a second time
            // on the same registers therefore changes nothing.
            if (!register.getProperties().hasPreferredDisplayFormat())
            {

                String name = register.getName().getName();

                // The register name is upper-cased to match the keys, so "pc" and "PC" find the
                // same entry.
                DisplayFormat displayFormat = preferedDisplayFormat.get(name.toUpperCase(Locale.ROOT));

                // Names absent from the table, such as R0-R12, get no preferred format here.
                // Unless one was already present, they later reach no branch that assigns a
                // formatter.
                if (displayFormat != null)
                {
                    register.getProperties().setPreferredDisplayFormat(displayFormat);
                }
            }

            // This check runs after the display-format step, so a format set just above already
            // steers the formatter choice in the same pass. For example, PC gets HEX above, is not
            // in formatterRegisterNames and is not XPSR, so it reaches the default case and
            // receives addressFormatter.
            if (!register.getProperties().hasRegisterFormatter())
            {
                String name = register.getName().getName();
                // Same upper-cased lookup as above. CPSR and the SPSR_* names in any case get
                // cpsrFormatter here.
                IRegisterFormatter formatter = formatterRegisterNames.get(name.toUpperCase(Locale.ROOT));

                // formatter is null here only when the name is not in formatterRegisterNames. CPSR
                // and the SPSR names skip the rest of the selection.
                if (formatter == null)
                {
                    // Like the map lookups, this comparison ignores case, so "xpsr" and "XPSR"
                    // both take this branch.
                    if (name.equalsIgnoreCase(ARMRegisterNames.XPSR.getName()))
                    {
                        // The target connection name is reachable only through this cast. If the
                        // connection does not implement IConnectionPrivateImplementation, this
                        // line throws ClassCastException, and only XPSR registers reach it.
                        String id = ((IConnectionPrivateImplementation) connection).getTargetConnection().getName();

                        // matches() tests the whole name against the pattern. The leading and
                        // trailing .* allow text around the core identifier, so a name like "ARM
                        // Cortex-M4F" selects xpsrFormatterM4.
                        if (M4_NAME_MATCHER.matcher(id).matches())
                        {
                            formatter = xpsrFormatterM4;
                        }
                        else
                        {
                            // Any target name that does not match the pattern gets the non-M4
                            // variant.
                            formatter = xpsrFormatter;
                        }
                    }
                    else if (register.getProperties().hasPreferredDisplayFormat())
                    {
                        // Reached only by registers that are not CPSR, an SPSR or XPSR and that
                        // have a preferred format, whether it was set above or already present.
                        DisplayFormat displayFormat = register.getProperties().getPreferredDisplayFormat();
                        switch (displayFormat)
                        {
                            // The integer and boolean formats leave formatter null, so nothing is
                            // set and the register stays without a formatter.
                            case INT:
                            case UINT:
                            case BOOL:
                                // no formatter for these formats
                                break;

                            case FLOAT:
                                // Size decides the precision: a size of 32 or less gets
                                // floatFormatter, and anything larger, for example 64, gets
                                // doubleFormatter.
                                int size = register.getSize();

                                if (size <= 32)
                                {
                                    formatter = floatFormatter;
                                }
                                else
                                {
                                    formatter = doubleFormatter;
                                }
                                break;

                            // Every other format, HEX included, goes to the address formatter. A
                            // new DisplayFormat constant would also get addressFormatter unless a
                            // case is added for it.
                            default:
                                formatter = addressFormatter;
                                break;
                        }
                    }
                }

                // A null formatter leaves the register untouched, so it can still receive a
                // formatter later.
                if (formatter != null)
                {
                    register.getProperties().setRegisterFormatter(formatter);
                }
            }
        }

        // recurse
        for (IRegisterGroup subGroup : group.listRegisterGroups())
        {
            // Each subgroup call builds its own formatter instances and tables and re-queries the
            // symbol table. Stack depth grows with the depth of the group tree.
            addFormatters(subGroup, architecture);
        }
    }
}
