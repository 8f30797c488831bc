package com.belbelio.debug.core.interfaces.target.abstraction.arm;

/**
 * Storage for well-known vector names for commands.
 */
public class ARMVectorCommandNames
{

	/**
	 * Reset vector.
	 */
	public final static String RESET       = "RESET"; //$NON-NLS-1$

	/**
	 * Undefined Instruction Exception vector.
	 */
	public final static String UNDEF       = "UNDEF"; //$NON-NLS-1$

	/**
	 * Software Interrupt Exception vector.
	 */
	public final static String SVC         = "SVC"; //$NON-NLS-1$

	/**
	 * Prefetch Abort Exception vector.
	 */
	public final static String PABT        = "PREFETCH_ABORT"; //$NON-NLS-1$

	/**
	 * Data Abort Exception vector.
	 */
	public final static String DABT        = "DATA_ABORT"; //$NON-NLS-1$

	/**
	 * IRQ Exception vector.
	 */
	public final static String IRQ         = "IRQ"; //$NON-NLS-1$

	/**
	 * FIQ Exception vector.
	 */
	public final static String FIQ         = "FIQ"; //$NON-NLS-1$

	/**
	 * SMC exception vector.
	 */
	public final static String SMC         = "SMC"; //$NON-NLS-1$

	/**
	 * Monitor mode Prefetch Abort Exception vector.
	 */
	public final static String PABT_MON    = "MONITOR_PREFETCH_ABORT"; //$NON-NLS-1$

	/**
	 * Monitor mode Data Abort Exception vector.
	 */
	public final static String DABT_MON    = "MONITOR_DATA_ABORT"; //$NON-NLS-1$

	/**
	 * Monitor mode IRQ Exception vector.
	 */
	public final static String IRQ_MON     = "MONITOR_IRQ"; //$NON-NLS-1$

	/**
	 * Monitor mode FIQ Exception vector.
	 */
	public final static String FIQ_MON     = "MONITOR_FIQ"; //$NON-NLS-1$

	/**
	 * Non-secure UNDEF exception vector.
	 */
	public final static String UNDEF_NS    = "NON-SECURE_UNDEF"; //$NON-NLS-1$

	/**
	 * Non-secure SVC exception vector.
	 */
	public final static String SVC_NS      = "NON-SECURE_SVC"; //$NON-NLS-1$

	/**
	 * Non-secure PABT exception vector.
	 */
	public final static String PABT_NS     = "NON-SECURE_PREFETCH_ABORT"; //$NON-NLS-1$

	/**
	 * Non-secure DABT exception vector.
	 */
	public final static String DABT_NS     = "NON-SECURE_DATA_ABORT"; //$NON-NLS-1$

	/**
	 * Non-secure IRQ exception vector.
	 */
	public final static String IRQ_NS      = "NON-SECURE_IRQ"; //$NON-NLS-1$

	/**
	 * Non-secure FIQ exception vector.
	 */
	public final static String FIQ_NS      = "NON-SECURE_FIQ"; //$NON-NLS-1$

	/**
	 * Memory management error exception vector.
	 */
	public final static String MM_ERR      = "MEMMANAGE"; //$NON-NLS-1$

	/**
	 * Usage fault no CP error exception vector.
	 */
	public final static String UF_CP      = "USAGEFAULT_NOCPERR"; //$NON-NLS-1$

	/**
	 * Usage fault check error exception vector.
	 */
	public final static String UF_CHK      = "USAGEFAULT_CHKERR"; //$NON-NLS-1$

	/**
	 * Usage fault state error exception vector.
	 */
	public final static String UF_STAT      = "USAGEFAULT_STATERR"; //$NON-NLS-1$

	/**
	 * Bus fault exception vector.
	 */
	public final static String B_ERR      = "BUSFAULT"; //$NON-NLS-1$

	/**
	 * Integrity error exception vector.
	 */
	public final static String INT_ERR      = "INTERR"; //$NON-NLS-1$

	/**
	 * Hard fault exception vector.
	 */
	public final static String HRD_ERR      = "HARDFAULT"; //$NON-NLS-1$

	/**
	 * Hypervisor UNDEF exception vector.
	 */
	public final static String UNDEF_H     = "HYPERVISOR_UNDEF"; //$NON-NLS-1$

	/**
	 * Hypervisor HVC exception vector.
	 */
	public final static String HVC         = "HYPERVISOR_HVC"; //$NON-NLS-1$

	/**
	 * Hypervisor PABT exception vector.
	 */
	public final static String PABT_H      = "HYPERVISOR_PREFETCH_ABORT"; //$NON-NLS-1$

	/**
	 * Hypervisor DABT exception vector.
	 */
	public final static String DABT_H      = "HYPERVISOR_DATA_ABORT"; //$NON-NLS-1$

	/**
	 * Hypervisor Entry exception vector.
	 */
	public final static String  HEE = "HYPERVISOR_ENTRY_EXCEPTION"; //$NON-NLS-1$

	/**
	 * Hypervisor IRQ exception vector.
	 */
	public final static String IRQ_H       = "HYPERVISOR_IRQ"; //$NON-NLS-1$

	/**
	 * Hypervisor FIQ exception vector.
	 */
	public final static String FIQ_H       = "HYPERVISOR_FIQ"; //$NON-NLS-1$
	/**
	 * Exception level names with their security state. Here the state comes first, as in
	 * NON-SECURE_EL1, while the vector names below put it last.
	 */
	public final static String EL1_NS      = "NON-SECURE_EL1"; //$NON-NLS-1$
	public final static String EL2_NS      = "NON-SECURE_EL2"; //$NON-NLS-1$
	public final static String EL1_S       = "SECURE_EL1"; //$NON-NLS-1$
	public final static String EL3_S       = "SECURE_EL3"; //$NON-NLS-1$

	/**
	 * Secure EL1 vectors taken from the current level while using SP0. CURRENT appears only in the
	 * field name, so the value reads EL1_<kind>_SP0_SECURE. Every group of four lists SYNC, IRQ,
	 * FIQ and ABORT in that order.
	 */
	public final static String S_EL1_CURRENT_SP0_SYNC   = "EL1_SYNC_SP0_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_CURRENT_SP0_IRQ    = "EL1_IRQ_SP0_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_CURRENT_SP0_FIQ    = "EL1_FIQ_SP0_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_CURRENT_SP0_ABORT  = "EL1_ABORT_SP0_SECURE"; //$NON-NLS-1$

	/**
	 * Secure EL1 vectors taken from the current level while using SPx. The lowercase x is part of
	 * the value and has to be matched as written.
	 */
	public final static String S_EL1_CURRENT_SPx_SYNC  = "EL1_SYNC_SPx_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_CURRENT_SPx_IRQ   = "EL1_IRQ_SPx_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_CURRENT_SPx_FIQ   = "EL1_FIQ_SPx_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_CURRENT_SPx_ABORT = "EL1_ABORT_SPx_SECURE"; //$NON-NLS-1$

	/**
	 * Secure EL1 vectors taken from a lower level running 64-bit code. In the value, LOWER becomes
	 * FROM_LOWER.
	 */
	public final static String S_EL1_LOWER_64_SYNC  = "EL1_SYNC_FROM_LOWER_64_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_LOWER_64_IRQ   = "EL1_IRQ_FROM_LOWER_64_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_LOWER_64_FIQ   = "EL1_FIQ_FROM_LOWER_64_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_LOWER_64_ABORT = "EL1_ABORT_FROM_LOWER_64_SECURE"; //$NON-NLS-1$

	/**
	 * The same four kinds as the group above, but for a lower level running 32-bit code.
	 */
	public final static String S_EL1_LOWER_32_SYNC  = "EL1_SYNC_FROM_LOWER_32_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_LOWER_32_IRQ   = "EL1_IRQ_FROM_LOWER_32_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_LOWER_32_FIQ   = "EL1_FIQ_FROM_LOWER_32_SECURE"; //$NON-NLS-1$
	public final static String S_EL1_LOWER_32_ABORT = "EL1_ABORT_FROM_LOWER_32_SECURE"; //$NON-NLS-1$

	/**
	 * The non-secure EL1 groups mirror the secure ones in the same order. Only the suffix changes,
	 * from _SECURE to _NON-SECURE, and the hyphen is part of the value.
	 */
	public final static String NS_EL1_CURRENT_SP0_SYNC   = "EL1_SYNC_SP0_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_CURRENT_SP0_IRQ    = "EL1_IRQ_SP0_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_CURRENT_SP0_FIQ    = "EL1_FIQ_SP0_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_CURRENT_SP0_ABORT  = "EL1_ABORT_SP0_NON-SECURE"; //$NON-NLS-1$

	public final static String NS_EL1_CURRENT_SPx_SYNC  = "EL1_SYNC_SPx_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_CURRENT_SPx_IRQ   = "EL1_IRQ_SPx_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_CURRENT_SPx_FIQ   = "EL1_FIQ_SPx_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_CURRENT_SPx_ABORT = "EL1_ABORT_SPx_NON-SECURE"; //$NON-NLS-1$

	/**
	 * Non-secure counterpart of the 64-bit lower-level group.
	 */
	public final static String NS_EL1_LOWER_64_SYNC  = "EL1_SYNC_FROM_LOWER_64_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_LOWER_64_IRQ   = "EL1_IRQ_FROM_LOWER_64_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_LOWER_64_FIQ   = "EL1_FIQ_FROM_LOWER_64_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_LOWER_64_ABORT = "EL1_ABORT_FROM_LOWER_64_NON-SECURE"; //$NON-NLS-1$

	/**
	 * Non-secure counterpart of the 32-bit lower-level group.
	 */
	public final static String NS_EL1_LOWER_32_SYNC  = "EL1_SYNC_FROM_LOWER_32_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_LOWER_32_IRQ   = "EL1_IRQ_FROM_LOWER_32_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_LOWER_32_FIQ   = "EL1_FIQ_FROM_LOWER_32_NON-SECURE"; //$NON-NLS-1$
	public final static String NS_EL1_LOWER_32_ABORT = "EL1_ABORT_FROM_LOWER_32_NON-SECURE"; //$NON-NLS-1$

	/**
	 * EL2 values carry no security suffix, unlike the EL1 ones, as in EL2_SYNC_SP0.
	 */
	public final static String EL2_CURRENT_SP0_SYNC  = "EL2_SYNC_SP0"; //$NON-NLS-1$
	public final static String EL2_CURRENT_SP0_IRQ   = "EL2_IRQ_SP0"; //$NON-NLS-1$
	public final static String EL2_CURRENT_SP0_FIQ   = "EL2_FIQ_SP0"; //$NON-NLS-1$
	public final static String EL2_CURRENT_SP0_ABORT = "EL2_ABORT_SP0"; //$NON-NLS-1$

	public final static String EL2_CURRENT_SPx_SYNC  = "EL2_SYNC_SPx"; //$NON-NLS-1$
	public final static String EL2_CURRENT_SPx_IRQ   = "EL2_IRQ_SPx"; //$NON-NLS-1$
	public final static String EL2_CURRENT_SPx_FIQ   = "EL2_FIQ_SPx"; //$NON-NLS-1$
	public final static String EL2_CURRENT_SPx_ABORT = "EL2_ABORT_SPx"; //$NON-NLS-1$

	/**
	 * EL2 vectors taken from lower levels follow the same FROM_LOWER_64 and FROM_LOWER_32 spelling
	 * as EL1.
	 */
	public final static String EL2_LOWER_64_SYNC  = "EL2_SYNC_FROM_LOWER_64"; //$NON-NLS-1$
	public final static String EL2_LOWER_64_IRQ   = "EL2_IRQ_FROM_LOWER_64"; //$NON-NLS-1$
	public final static String EL2_LOWER_64_FIQ   = "EL2_FIQ_FROM_LOWER_64"; //$NON-NLS-1$
	public final static String EL2_LOWER_64_ABORT = "EL2_ABORT_FROM_LOWER_64"; //$NON-NLS-1$

	public final static String EL2_LOWER_32_SYNC  = "EL2_SYNC_FROM_LOWER_32"; //$NON-NLS-1$
	public final static String EL2_LOWER_32_IRQ   = "EL2_IRQ_FROM_LOWER_32"; //$NON-NLS-1$
	public final static String EL2_LOWER_32_FIQ   = "EL2_FIQ_FROM_LOWER_32"; //$NON-NLS-1$
	public final static String EL2_LOWER_32_ABORT = "EL2_ABORT_FROM_LOWER_32"; //$NON-NLS-1$

	/**
	 * The EL3 groups follow the EL2 pattern and also have no security suffix.
	 */
	public final static String EL3_CURRENT_SP0_SYNC  = "EL3_SYNC_SP0"; //$NON-NLS-1$
	public final static String EL3_CURRENT_SP0_IRQ   = "EL3_IRQ_SP0"; //$NON-NLS-1$
	public final static String EL3_CURRENT_SP0_FIQ   = "EL3_FIQ_SP0"; //$NON-NLS-1$
	public final static String EL3_CURRENT_SP0_ABORT = "EL3_ABORT_SP0"; //$NON-NLS-1$

	public final static String EL3_CURRENT_SPx_SYNC  = "EL3_SYNC_SPx"; //$NON-NLS-1$
	public final static String EL3_CURRENT_SPx_IRQ   = "EL3_IRQ_SPx"; //$NON-NLS-1$
	public final static String EL3_CURRENT_SPx_FIQ   = "EL3_FIQ_SPx"; //$NON-NLS-1$
	public final static String EL3_CURRENT_SPx_ABORT = "EL3_ABORT_SPx"; //$NON-NLS-1$

	/**
	 * EL3 vectors taken from a lower level, 64-bit first and then 32-bit, the same as for EL1 and
	 * EL2.
	 */
	public final static String EL3_LOWER_64_SYNC  = "EL3_SYNC_FROM_LOWER_64"; //$NON-NLS-1$
	public final static String EL3_LOWER_64_IRQ   = "EL3_IRQ_FROM_LOWER_64"; //$NON-NLS-1$
	public final static String EL3_LOWER_64_FIQ   = "EL3_FIQ_FROM_LOWER_64"; //$NON-NLS-1$
	public final static String EL3_LOWER_64_ABORT = "EL3_ABORT_FROM_LOWER_64"; //$NON-NLS-1$

	public final static String EL3_LOWER_32_SYNC  = "EL3_SYNC_FROM_LOWER_32"; //$NON-NLS-1$
	public final static String EL3_LOWER_32_IRQ   = "EL3_IRQ_FROM_LOWER_32"; //$NON-NLS-1$
	public final static String EL3_LOWER_32_FIQ   = "EL3_FIQ_FROM_LOWER_32"; //$NON-NLS-1$
	public final static String EL3_LOWER_32_ABORT = "EL3_ABORT_FROM_LOWER_32"; //$NON-NLS-1$
}
