/*
 * Declares breakpoint-condition keys for ARM exception vectors as shared static PropertyKey
 * constants, alongside whatever BreakpointConditions already supplies. Every key is typed Object,
 * so its type parameter places no constraint on the value stored with it. The keys fall into
 * families told apart by suffix: plain names, MON, NS and H variants, one key per exception level
 * and security pair, and for EL1 (secure and non-secure), EL2 and EL3 tables of sixteen keys each.
 * Each table crosses Lower64, Lower32, Current SP0 and Current SPx entries with Sync, IRQ, FIQ and
 * Abort events. Every string below is distinct.
 */
package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;

/**
 * Property keys used by the Architectures.
 */
public class ARMBreakpointConditions extends BreakpointConditions
{

    /**
     * The unsuffixed group holds seven keys, Reset, Undef, SVC, PAbt, DAbt, IRQ and FIQ. Later
     * groups repeat subsets of these names with a MON, NS or H suffix, so a new variant should
     * follow the same pattern to keep its string distinct.
     */
    public static final PropertyKey<Object> ARM_VECTOR_RESET = new PropertyKey<Object>(
            "armVectorReset");

    public static final PropertyKey<Object> ARM_VECTOR_UNDEF = new PropertyKey<Object>(
            "armVectorUndef");

    public static final PropertyKey<Object> ARM_VECTOR_SVC = new PropertyKey<Object>("armVectorSVC");

    public static final PropertyKey<Object> ARM_VECTOR_PABT = new PropertyKey<Object>("armVectorPAbt");

    public static final PropertyKey<Object> ARM_VECTOR_DABT = new PropertyKey<Object>("armVectorDAbt");

    public static final PropertyKey<Object> ARM_VECTOR_IRQ = new PropertyKey<Object>("armVectorIRQ");

    public static final PropertyKey<Object> ARM_VECTOR_FIQ = new PropertyKey<Object>("armVectorFIQ");

    /**
     * SMC has only this single key, with no MON, NS or H variant.
     */
    public static final PropertyKey<Object> ARM_VECTOR_SMC = new PropertyKey<Object>("armVectorSMC");

    /**
     * MON variants exist only for PAbt, DAbt, IRQ and FIQ, with no MON key for Reset, Undef or
     * SVC. The suffix goes at the end of the string, as in armVectorIRQMON.
     */
    public static final PropertyKey<Object> ARM_VECTOR_PABT_MON = new PropertyKey<Object>(
            "armVectorPAbtMON");

    public static final PropertyKey<Object> ARM_VECTOR_DABT_MON = new PropertyKey<Object>(
            "armVectorDAbtMON");

    public static final PropertyKey<Object> ARM_VECTOR_IRQ_MON = new PropertyKey<Object>(
            "armVectorIRQMON");

    public static final PropertyKey<Object> ARM_VECTOR_FIQ_MON = new PropertyKey<Object>(
            "armVectorFIQMON");

    /**
     * Six NS variants follow, covering Undef, SVC, PAbt, DAbt, IRQ and FIQ, with none for Reset.
     * These strings end in NS, while the per-level EL1 keys further down end in NSec, so the two
     * spellings are not interchangeable when a key is matched by its string.
     */
    public static final PropertyKey<Object> ARM_VECTOR_UNDEF_NS = new PropertyKey<Object>(
            "armVectorUndefNS");

    public static final PropertyKey<Object> ARM_VECTOR_SVC_NS = new PropertyKey<Object>(
            "armVectorSVCNS");

    public static final PropertyKey<Object> ARM_VECTOR_PABT_NS = new PropertyKey<Object>(
            "armVectorPAbtNS");

    public static final PropertyKey<Object> ARM_VECTOR_DABT_NS = new PropertyKey<Object>(
            "armVectorDAbtNS");

    public static final PropertyKey<Object> ARM_VECTOR_IRQ_NS = new PropertyKey<Object>(
            "armVectorIRQNS");

    public static final PropertyKey<Object> ARM_VECTOR_FIQ_NS = new PropertyKey<Object>(
            "armVectorFIQNS");

    /**
     * From here the constant names and strings diverge. MM_ERR becomes armVectorMMERR, with the
     * underscore dropped.
     */
    public static final PropertyKey<Object> ARM_VECTOR_MM_ERR = new PropertyKey<Object>(
            "armVectorMMERR");

    /**
     * The three UF constants do not carry UF into their strings. This one is armVectorNOCPERR, and
     * the next two are armVectorCHKERR and armVectorSTATERR, so code that matches by string must
     * use those forms.
     */
    public static final PropertyKey<Object> ARM_VECTOR_UF_CP = new PropertyKey<Object>(
            "armVectorNOCPERR");

    public static final PropertyKey<Object> ARM_VECTOR_UF_CHK = new PropertyKey<Object>(
            "armVectorCHKERR");

    public static final PropertyKey<Object> ARM_VECTOR_UF_STAT = new PropertyKey<Object>(
            "armVectorSTATERR");

    /**
     * B_ERR is stored under armVectorBUSERR and HRD_ERR below under armVectorHARDERR, so the
     * string cannot be rebuilt from the constant name.
     */
    public static final PropertyKey<Object> ARM_VECTOR_B_ERR = new PropertyKey<Object>(
            "armVectorBUSERR");

    public static final PropertyKey<Object> ARM_VECTOR_INT_ERR = new PropertyKey<Object>(
            "armVectorINTERR");

    public static final PropertyKey<Object> ARM_VECTOR_HRD_ERR = new PropertyKey<Object>(
            "armVectorHARDERR");

    /**
     * H variants cover Undef, PAbt, DAbt, IRQ and FIQ. HVC and HEE, declared among them, are
     * standalone keys without the H suffix.
     */
    public static final PropertyKey<Object> ARM_VECTOR_UNDEF_H = new PropertyKey<Object>(
            "armVectorUndefH");

    public static final PropertyKey<Object> ARM_VECTOR_HVC = new PropertyKey<Object>("armVectorHVC");

    public static final PropertyKey<Object> ARM_VECTOR_PABT_H = new PropertyKey<Object>(
            "armVectorPAbtH");

    public static final PropertyKey<Object> ARM_VECTOR_DABT_H = new PropertyKey<Object>(
            "armVectorDAbtH");

    public static final PropertyKey<Object> ARM_VECTOR_HEE = new PropertyKey<Object>("armVectorHEE");

    public static final PropertyKey<Object> ARM_VECTOR_IRQ_H = new PropertyKey<Object>("armVectorIRQH");

    public static final PropertyKey<Object> ARM_VECTOR_FIQ_H = new PropertyKey<Object>("armVectorFIQH");

    /**
     * Four keys, one per exception level and security pair: EL1 and EL2 with NS, EL1 and EL3 with
     * S. There is no EL2 S or EL3 NS key. ARMConnectionProperties declares Boolean stop flags for
     * the same four pairs.
     */
    public static final PropertyKey<Object> ARM_VECTOR_EL1_NS = new PropertyKey<Object>(
            "armVectorEL1NS");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_NS = new PropertyKey<Object>(
            "armVectorEL2NS");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_S = new PropertyKey<Object>(
            "armVectorEL1S");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_S = new PropertyKey<Object>(
            "armVectorEL3S");

    /**
     * First half of the EL1 table with the S suffix holds Lower64 and Lower32 entries, each with
     * Sync, IRQ, FIQ and Abort. That gives eight keys whose strings end in Sec.
     */
    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_64_SYNC_S = new PropertyKey<Object>(
            "armVectorEL1Lower64SyncSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_64_IRQ_S = new PropertyKey<Object>(
            "armVectorEL1Lower64IRQSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_64_FIQ_S = new PropertyKey<Object>(
            "armVectorEL1Lower64FIQSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_64_ABORT_S = new PropertyKey<Object>(
            "armVectorEL1Lower64AbortSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_32_SYNC_S = new PropertyKey<Object>(
            "armVectorEL1Lower32SyncSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_32_IRQ_S = new PropertyKey<Object>(
            "armVectorEL1Lower32IRQSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_32_FIQ_S = new PropertyKey<Object>(
            "armVectorEL1Lower32FIQSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_32_ABORT_S = new PropertyKey<Object>(
            "armVectorEL1Lower32AbortSec");

    /**
     * In the Current entries the constant name puts SP0 or SPx before the event, but the string
     * puts the event first, as in armVectorEL1CurrentSyncSP0Sec. Keep that order when adding keys.
     */
    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SP0_SYNC_S = new PropertyKey<Object>(
            "armVectorEL1CurrentSyncSP0Sec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SP0_IRQ_S = new PropertyKey<Object>(
            "armVectorEL1CurrentIRQSP0Sec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SP0_FIQ_S = new PropertyKey<Object>(
            "armVectorEL1CurrentFIQSP0Sec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SP0_ABORT_S = new PropertyKey<Object>(
            "armVectorEL1CurrentAbortSP0Sec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SPx_SYNC_S = new PropertyKey<Object>(
            "armVectorEL1CurrentSyncSPxSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SPx_IRQ_S = new PropertyKey<Object>(
            "armVectorEL1CurrentIRQSPxSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SPx_FIQ_S = new PropertyKey<Object>(
            "armVectorEL1CurrentFIQSPxSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SPx_ABORT_S = new PropertyKey<Object>(
            "armVectorEL1CurrentAbortSPxSec");

    /**
     * The NS table for EL1 mirrors the S table above entry for entry, sixteen keys, differing only
     * in the NS constant suffix and the NSec string suffix. Keep both tables in step when changing
     * either.
     */
    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_64_SYNC_NS = new PropertyKey<Object>(
            "armVectorEL1Lower64SyncNSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_64_IRQ_NS = new PropertyKey<Object>(
            "armVectorEL1Lower64IRQNSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_64_FIQ_NS = new PropertyKey<Object>(
            "armVectorEL1Lower64FIQNSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_64_ABORT_NS = new PropertyKey<Object>(
            "armVectorEL1Lower64AbortNSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_32_SYNC_NS = new PropertyKey<Object>(
            "armVectorEL1Lower32SyncNSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_32_IRQ_NS = new PropertyKey<Object>(
            "armVectorEL1Lower32IRQNSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_32_FIQ_NS = new PropertyKey<Object>(
            "armVectorEL1Lower32FIQNSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_LOWER_32_ABORT_NS = new PropertyKey<Object>(
            "armVectorEL1Lower32AbortNSec");

    /**
     * The NSec Current entries keep the same event-before-stack order in their strings as the Sec
     * ones, for example armVectorEL1CurrentSyncSP0NSec.
     */
    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SP0_SYNC_NS = new PropertyKey<Object>(
            "armVectorEL1CurrentSyncSP0NSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SP0_IRQ_NS = new PropertyKey<Object>(
            "armVectorEL1CurrentIRQSP0NSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SP0_FIQ_NS = new PropertyKey<Object>(
            "armVectorEL1CurrentFIQSP0NSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SP0_ABORT_NS = new PropertyKey<Object>(
            "armVectorEL1CurrentAbortSP0NSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SPx_SYNC_NS = new PropertyKey<Object>(
            "armVectorEL1CurrentSyncSPxNSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SPx_IRQ_NS = new PropertyKey<Object>(
            "armVectorEL1CurrentIRQSPxNSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SPx_FIQ_NS = new PropertyKey<Object>(
            "armVectorEL1CurrentFIQSPxNSec");

    public static final PropertyKey<Object> ARM_VECTOR_EL1_CURRENT_SPx_ABORT_NS = new PropertyKey<Object>(
            "armVectorEL1CurrentAbortSPxNSec");

    /**
     * EL2 has one table with no security suffix in either constant or string. It has sixteen keys
     * in the same Lower64, Lower32, SP0 and SPx by Sync, IRQ, FIQ and Abort layout as EL1.
     */
    public static final PropertyKey<Object> ARM_VECTOR_EL2_LOWER_64_SYNC = new PropertyKey<Object>(
            "armVectorEL2Lower64Sync");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_LOWER_64_IRQ = new PropertyKey<Object>(
            "armVectorEL2Lower64IRQ");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_LOWER_64_FIQ = new PropertyKey<Object>(
            "armVectorEL2Lower64FIQ");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_LOWER_64_ABORT = new PropertyKey<Object>(
            "armVectorEL2Lower64Abort");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_LOWER_32_SYNC = new PropertyKey<Object>(
            "armVectorEL2Lower32Sync");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_LOWER_32_IRQ = new PropertyKey<Object>(
            "armVectorEL2Lower32IRQ");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_LOWER_32_FIQ = new PropertyKey<Object>(
            "armVectorEL2Lower32FIQ");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_LOWER_32_ABORT = new PropertyKey<Object>(
            "armVectorEL2Lower32Abort");

    /**
     * As with EL1, the Current strings here place the event before SP0 or SPx, for example
     * armVectorEL2CurrentSyncSP0.
     */
    public static final PropertyKey<Object> ARM_VECTOR_EL2_CURRENT_SP0_SYNC = new PropertyKey<Object>(
            "armVectorEL2CurrentSyncSP0");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_CURRENT_SP0_IRQ = new PropertyKey<Object>(
            "armVectorEL2CurrentIRQSP0");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_CURRENT_SP0_FIQ = new PropertyKey<Object>(
            "armVectorEL2CurrentFIQSP0");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_CURRENT_SP0_ABORT = new PropertyKey<Object>(
            "armVectorEL2CurrentAbortSP0");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_CURRENT_SPx_SYNC = new PropertyKey<Object>(
            "armVectorEL2CurrentSyncSPx");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_CURRENT_SPx_IRQ = new PropertyKey<Object>(
            "armVectorEL2CurrentIRQSPx");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_CURRENT_SPx_FIQ = new PropertyKey<Object>(
            "armVectorEL2CurrentFIQSPx");

    public static final PropertyKey<Object> ARM_VECTOR_EL2_CURRENT_SPx_ABORT = new PropertyKey<Object>(
            "armVectorEL2CurrentAbortSPx");

    /**
     * The EL3 table is again sixteen unsuffixed keys in the EL2 layout. Its constants and strings
     * differ from EL2 only in the EL3 prefix.
     */
    public static final PropertyKey<Object> ARM_VECTOR_EL3_LOWER_64_SYNC = new PropertyKey<Object>(
            "armVectorEL3Lower64Sync");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_LOWER_64_IRQ = new PropertyKey<Object>(
            "armVectorEL3Lower64IRQ");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_LOWER_64_FIQ = new PropertyKey<Object>(
            "armVectorEL3Lower64FIQ");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_LOWER_64_ABORT = new PropertyKey<Object>(
            "armVectorEL3Lower64Abort");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_LOWER_32_SYNC = new PropertyKey<Object>(
            "armVectorEL3Lower32Sync");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_LOWER_32_IRQ = new PropertyKey<Object>(
            "armVectorEL3Lower32IRQ");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_LOWER_32_FIQ = new PropertyKey<Object>(
            "armVectorEL3Lower32FIQ");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_LOWER_32_ABORT = new PropertyKey<Object>(
            "armVectorEL3Lower32Abort");

    /**
     * The EL3 Current entries follow the same event-before-stack string order as EL1 and EL2.
     */
    public static final PropertyKey<Object> ARM_VECTOR_EL3_CURRENT_SP0_SYNC = new PropertyKey<Object>(
            "armVectorEL3CurrentSyncSP0");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_CURRENT_SP0_IRQ = new PropertyKey<Object>(
            "armVectorEL3CurrentIRQSP0");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_CURRENT_SP0_FIQ = new PropertyKey<Object>(
            "armVectorEL3CurrentFIQSP0");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_CURRENT_SP0_ABORT = new PropertyKey<Object>(
            "armVectorEL3CurrentAbortSP0");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_CURRENT_SPx_SYNC = new PropertyKey<Object>(
            "armVectorEL3CurrentSyncSPx");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_CURRENT_SPx_IRQ = new PropertyKey<Object>(
            "armVectorEL3CurrentIRQSPx");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_CURRENT_SPx_FIQ = new PropertyKey<Object>(
            "armVectorEL3CurrentFIQSPx");

    public static final PropertyKey<Object> ARM_VECTOR_EL3_CURRENT_SPx_ABORT = new PropertyKey<Object>(
            "armVectorEL3CurrentAbortSPx");

}
