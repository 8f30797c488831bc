/*
 * Translates debugger breakpoint requests into RDDI device calls for software, hardware,
 * context-linked, vector-catch and signal breakpoints. checkBreakpointSupport has to run first: it
 * reads the device's breakpoint capability block into boolean flags and, when vector catch is
 * reported, fills the per-instance vector and signal maps from the processor-break names the
 * device lists. addCapabilities then offers one unset condition per supported kind. set and clear
 * classify a breakpoint by which selected conditions carry values, always testing the kinds in the
 * same order, and dispatch to a matching private method. Device IDs returned by the device are
 * kept in maps keyed by breakpoint, or by context for linked breakpoints, and device calls are
 * made while holding the device object's monitor.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.signals.ISignalPrinter;
import com.belbelio.debug.core.interfaces.signals.IVectorInformation;
import com.belbelio.debug.core.interfaces.signals.IVectorSupport;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMBreakpointConditions;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMConnectionProperties;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.InstructionSetThumb;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.InstructionSetA64;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.SignalConditions;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.rddi.CapabilityUtils;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.RDDI_CAP_ID;
import com.belbelio.rddi.RDDI_HWBRK_ATYPE;
import com.belbelio.rddi.RDDI_HWBRK_DTYPE;
import com.belbelio.rddi.RDDI_HWBRK_TYPE;
import com.belbelio.text.IMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * BreakpointSupport to support breakpoint setting for execution, context and hardware.<p>
 */
class BreakpointSupport implements IBreakpointSupport, IBreakpointInfo, IVectorSupport {
	private static Log m_log = LogFactory.getLog(BreakpointSupport.class);
	
	/**
	 * Options shown to the command line; checkBreakpointCapabilties appends a context-ID option
	 * whenever the device reports context breaks, and listCommandLineOptions exposes this list
	 * read-only.
	 */
	private List<IBreakpointOption<?>> commandLineOptions = new ArrayList<IBreakpointOption<?>>();
	/**
	 * Static table shared by every instance, keyed by breakpoint condition; LinkedHashMap keeps
	 * registration order, which carries into m_SupportedVectors and so into the order of
	 * listAvailableVectors.
	 */
	private static Map<PropertyKey<Object>,VectorInformation> VECTOR_CATCH_MAP = new LinkedHashMap<PropertyKey<Object>,VectorInformation>();
	/**
	 * Maps a signal condition key to the device processor-break name of form "S" plus three
	 * digits; stays null until checkSupportedVectors runs.
	 */
	private Map<PropertyKey<Integer>,String> m_SupportedSignalMap;
	
	/** Helper method to initialize the Map used for processor vector breakpoint mappings. 
	 *  
	 *  @param name
	 *  @param commandName
	 *  @param description
	 *  @param breakCondition
	 *  @param printer
	 *  @param stopState
	 */
	private static void vectorCatch(String name, String commandName, Messages description, PropertyKey<Object> breakCondition, ISignalPrinter printer, PropertyKey<Boolean> stopState) {
		// Keyed by the condition, so registering the same condition twice would replace the
		// earlier information while keeping its original position in the LinkedHashMap.
		VECTOR_CATCH_MAP.put(breakCondition, new VectorInformation(name, commandName, description, breakCondition, printer, stopState));
	}
	
	static {
		// Each row pairs the device's processor-break name, which must equal a name from
		// listProcBreaks character for character (trailing spaces included, as in "UND "), with
		// the command name, description, condition key, printer and stop-state property. Several
		// rows share a printer and stop-state property; for example the plain, monitor, non-secure
		// and hypervisor data aborts all use DABT_PRINTER and STOP_ON_DABT.
		vectorCatch("RSET", "RESET", Messages.RESET_VECTOR, ARMBreakpointConditions.ARM_VECTOR_RESET, ARMVectorPrinters.RESET_PRINTER, ARMConnectionProperties.STOP_ON_RESET);
		vectorCatch("UND ", "UNDEF", Messages.UNDEFINED_INSTRUCTION, ARMBreakpointConditions.ARM_VECTOR_UNDEF, ARMVectorPrinters.UNDEF_PRINTER, ARMConnectionProperties.STOP_ON_UNDEF);
		vectorCatch("SWI ", "SVC", Messages.SUPERVISOR_CALL, ARMBreakpointConditions.ARM_VECTOR_SVC, ARMVectorPrinters.SVC_PRINTER, ARMConnectionProperties.STOP_ON_SVC);
		vectorCatch("PABT", "PREFETCH_ABORT", Messages.PREFETCH_ABORT, ARMBreakpointConditions.ARM_VECTOR_PABT, ARMVectorPrinters.PABT_PRINTER, ARMConnectionProperties.STOP_ON_PABT);
		vectorCatch("DABT", "DATA_ABORT", Messages.DATA_ABORT, ARMBreakpointConditions.ARM_VECTOR_DABT, ARMVectorPrinters.DABT_PRINTER, ARMConnectionProperties.STOP_ON_DABT);
		vectorCatch("IRQ ", "IRQ", Messages.IRQ, ARMBreakpointConditions.ARM_VECTOR_IRQ, ARMVectorPrinters.IRQ_PRINTER, ARMConnectionProperties.STOP_ON_IRQ);
		vectorCatch("FIQ ", "FIQ", Messages.FIQ, ARMBreakpointConditions.ARM_VECTOR_FIQ, ARMVectorPrinters.FIQ_PRINTER, ARMConnectionProperties.STOP_ON_FIQ);
		vectorCatch("SMIM", "SMC", Messages.SMC, ARMBreakpointConditions.ARM_VECTOR_SMC, ARMVectorPrinters.SMC_PRINTER, ARMConnectionProperties.STOP_ON_SMC);
		vectorCatch("PABM", "MONITOR_PREFETCH_ABORT", Messages.MON_PREFETCH_ABORT, ARMBreakpointConditions.ARM_VECTOR_PABT_MON, ARMVectorPrinters.PABT_PRINTER, ARMConnectionProperties.STOP_ON_PABT);
		vectorCatch("DABM", "MONITOR_DATA_ABORT", Messages.MON_DATA_ABORT, ARMBreakpointConditions.ARM_VECTOR_DABT_MON, ARMVectorPrinters.DABT_PRINTER, ARMConnectionProperties.STOP_ON_DABT);
		vectorCatch("IRQM", "MONITOR_IRQ", Messages.MON_IRQ, ARMBreakpointConditions.ARM_VECTOR_IRQ_MON, ARMVectorPrinters.IRQ_PRINTER, ARMConnectionProperties.STOP_ON_IRQ);
		vectorCatch("FIQM", "MONITOR_FIQ", Messages.MON_FIQ, ARMBreakpointConditions.ARM_VECTOR_FIQ_MON, ARMVectorPrinters.FIQ_PRINTER, ARMConnectionProperties.STOP_ON_FIQ);
		vectorCatch("UNDN", "NON-SECURE_UNDEF", Messages.NON_SECURE_UNDEFINED_INSTRUCTION, ARMBreakpointConditions.ARM_VECTOR_UNDEF_NS, ARMVectorPrinters.UNDEF_PRINTER, ARMConnectionProperties.STOP_ON_UNDEF);
		vectorCatch("SWIN", "NON-SECURE_SVC", Messages.NON_SECURE_SUPERVISOR_CALL, ARMBreakpointConditions.ARM_VECTOR_SVC_NS, ARMVectorPrinters.SVC_PRINTER, ARMConnectionProperties.STOP_ON_SVC);
		vectorCatch("PABN", "NON-SECURE_PREFETCH_ABORT", Messages.NON_SECURE_PREFETCH_ABORT, ARMBreakpointConditions.ARM_VECTOR_PABT_NS, ARMVectorPrinters.PABT_PRINTER, ARMConnectionProperties.STOP_ON_PABT);
		vectorCatch("DABN", "NON-SECURE_DATA_ABORT", Messages.NON_SECURE_DATA_ABORT, ARMBreakpointConditions.ARM_VECTOR_DABT_NS, ARMVectorPrinters.DABT_PRINTER, ARMConnectionProperties.STOP_ON_DABT);
		vectorCatch("IRQN", "NON-SECURE_IRQ", Messages.NON_SECURE_IRQ, ARMBreakpointConditions.ARM_VECTOR_IRQ_NS, ARMVectorPrinters.IRQ_PRINTER, ARMConnectionProperties.STOP_ON_IRQ);
		vectorCatch("FIQN", "NON-SECURE_FIQ", Messages.NON_SECURE_FIQ, ARMBreakpointConditions.ARM_VECTOR_FIQ_NS, ARMVectorPrinters.FIQ_PRINTER, ARMConnectionProperties.STOP_ON_FIQ);

		// These fault rows each have a stop-state property of their own instead of sharing the
		// abort and interrupt properties used above.
		vectorCatch("MMER", "MEMMANAGE", Messages.EXCEPTION_MM_ERR, ARMBreakpointConditions.ARM_VECTOR_MM_ERR, ARMVectorPrinters.MM_ERR_PRINTER, ARMConnectionProperties.STOP_ON_MEMMANAGE);
		vectorCatch("UCOP", "USAGEFAULT_NOCPERR", Messages.EXCEPTION_UF_CP, ARMBreakpointConditions.ARM_VECTOR_UF_CP, ARMVectorPrinters.UF_CP_PRINTER, ARMConnectionProperties.STOP_ON_USERFAULT_NOCPERR);
		vectorCatch("UCHK", "USAGEFAULT_CHKERR", Messages.EXCEPTION_UF_CHK, ARMBreakpointConditions.ARM_VECTOR_UF_CHK, ARMVectorPrinters.UF_CHK_PRINTER, ARMConnectionProperties.STOP_ON_USERFAULT_CHKERR);
		vectorCatch("USTA", "USAGEFAULT_STATERR", Messages.EXCEPTION_UF_STAT, ARMBreakpointConditions.ARM_VECTOR_UF_STAT, ARMVectorPrinters.UF_STAT_PRINTER, ARMConnectionProperties.STOP_ON_USERFAULT_STATERR);
		vectorCatch("BERR", "BUSFAULT", Messages.EXCEPTION_BERR, ARMBreakpointConditions.ARM_VECTOR_B_ERR, ARMVectorPrinters.B_ERR_PRINTER, ARMConnectionProperties.STOP_ON_BERR);
		vectorCatch("INTE", "INTERR", Messages.EXCEPTION_INT_ERR, ARMBreakpointConditions.ARM_VECTOR_INT_ERR, ARMVectorPrinters.INT_ERR_PRINTER, ARMConnectionProperties.STOP_ON_INTERR);
		vectorCatch("HRDE", "HARDFAULT", Messages.EXCEPTION_HRD_ERR, ARMBreakpointConditions.ARM_VECTOR_HRD_ERR, ARMVectorPrinters.HRD_ERR_PRINTER, ARMConnectionProperties.STOP_ON_HRDERR);

		// Hypervisor rows reuse the undefined, abort, IRQ and FIQ printers and stop states; only
		// the HVC and entry-exception rows bring their own.
		vectorCatch("UNDH", "HYPERVISOR_UNDEF", Messages.HYP_UNDEFINED_INSTRUCTION, ARMBreakpointConditions.ARM_VECTOR_UNDEF_H, ARMVectorPrinters.UNDEF_PRINTER, ARMConnectionProperties.STOP_ON_UNDEF);
		vectorCatch("HVCH", "HYPERVISOR_HVC", Messages.HYP_CALL, ARMBreakpointConditions.ARM_VECTOR_HVC, ARMVectorPrinters.HVC_PRINTER, ARMConnectionProperties.STOP_ON_HVC);
		vectorCatch("PABH", "HYPERVISOR_PREFETCH_ABORT", Messages.HYP_PREFETCH_ABORT, ARMBreakpointConditions.ARM_VECTOR_PABT_H, ARMVectorPrinters.PABT_PRINTER, ARMConnectionProperties.STOP_ON_PABT);
		vectorCatch("DABH", "HYPERVISOR_DATA_ABORT", Messages.HYP_DATA_ABORT, ARMBreakpointConditions.ARM_VECTOR_DABT_H, ARMVectorPrinters.DABT_PRINTER, ARMConnectionProperties.STOP_ON_DABT);
		vectorCatch("HEEH", "HYPERVISOR_ENTRY_EXCEPTION", Messages.HYP_TRAP, ARMBreakpointConditions.ARM_VECTOR_HEE,  ARMVectorPrinters.HTRAP_PRINTER, ARMConnectionProperties.STOP_ON_HTRAP);
		vectorCatch("IRQH", "HYPERVISOR_IRQ", Messages.HYP_IRQ, ARMBreakpointConditions.ARM_VECTOR_IRQ_H, ARMVectorPrinters.IRQ_PRINTER, ARMConnectionProperties.STOP_ON_IRQ);
		vectorCatch("FIQH", "HYPERVISOR_FIQ", Messages.HYP_FIQ, ARMBreakpointConditions.ARM_VECTOR_FIQ_H, ARMVectorPrinters.FIQ_PRINTER, ARMConnectionProperties.STOP_ON_FIQ);
		
		// AArch64 exceptions
		vectorCatch("EL1N", "NON-SECURE_EL1", Messages.NON_SECURE_EL1, ARMBreakpointConditions.ARM_VECTOR_EL1_NS, ARMVectorPrinters.EL1NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS );
		vectorCatch("EL2N", "NON-SECURE_EL2", Messages.NON_SECURE_EL2, ARMBreakpointConditions.ARM_VECTOR_EL2_NS, ARMVectorPrinters.EL2NS_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS );
		vectorCatch("EL1S", "SECURE_EL1", Messages.SECURE_EL1, ARMBreakpointConditions.ARM_VECTOR_EL1_S, ARMVectorPrinters.EL1S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("EL3S", "SECURE_EL3", Messages.SECURE_EL3, ARMBreakpointConditions.ARM_VECTOR_EL3_S, ARMVectorPrinters.EL3S_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		
		// Sixteen secure EL1 rows: C0 to C7 cover sync, IRQ, FIQ and abort first with SP0 then
		// with SPx, and L0 to L7 cover the same four from a lower level, 64-bit then 32-bit. All
		// sixteen share STOP_ON_EL1_S.
		vectorCatch("S1C0", "EL1_SYNC_SP0_SECURE", Messages.EL1_CURRENT_SP0_SYNC_S, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SP0_SYNC_S, ARMVectorPrinters.EL1_CURRENT_SP0_SYNC_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1C1", "EL1_IRQ_SP0_SECURE", Messages.EL1_CURRENT_SP0_IRQ_S, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SP0_IRQ_S, ARMVectorPrinters.EL1_CURRENT_SP0_IRQ_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1C2", "EL1_FIQ_SP0_SECURE", Messages.EL1_CURRENT_SP0_FIQ_S, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SP0_FIQ_S, ARMVectorPrinters.EL1_CURRENT_SP0_FIQ_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1C3", "EL1_ABORT_SP0_SECURE", Messages.EL1_CURRENT_SP0_ABORT_S, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SP0_ABORT_S, ARMVectorPrinters.EL1_CURRENT_SP0_ABORT_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1C4", "EL1_SYNC_SPx_SECURE", Messages.EL1_CURRENT_SPX_SYNC_S, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SPx_SYNC_S, ARMVectorPrinters.EL1_CURRENT_SPX_SYNC_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1C5", "EL1_IRQ_SPx_SECURE", Messages.EL1_CURRENT_SPX_IRQ_S, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SPx_IRQ_S, ARMVectorPrinters.EL1_CURRENT_SPX_IRQ_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1C6", "EL1_FIQ_SPx_SECURE", Messages.EL1_CURRENT_SPX_FIQ_S, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SPx_FIQ_S, ARMVectorPrinters.EL1_CURRENT_SPX_FIQ_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1C7", "EL1_ABORT_SPx_SECURE", Messages.EL1_CURRENT_SPX_ABORT_S,	ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SPx_ABORT_S,	ARMVectorPrinters.EL1_CURRENT_SPX_ABORT_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1L0", "EL1_SYNC_FROM_LOWER_64_SECURE", Messages.EL1_LOWER_64_SYNC_S,	ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_64_SYNC_S, ARMVectorPrinters.EL1_LOWER_64_SYNC_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1L1", "EL1_IRQ_FROM_LOWER_64_SECURE", Messages.EL1_LOWER_64_IRQ_S, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_64_IRQ_S,	ARMVectorPrinters.EL1_LOWER_64_IRQ_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1L2", "EL1_FIQ_FROM_LOWER_64_SECURE", Messages.EL1_LOWER_64_FIQ_S, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_64_FIQ_S,	ARMVectorPrinters.EL1_LOWER_64_FIQ_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1L3", "EL1_ABORT_FROM_LOWER_64_SECURE", Messages.EL1_LOWER_64_ABORT_S, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_64_ABORT_S, ARMVectorPrinters.EL1_LOWER_64_ABORT_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1L4", "EL1_SYNC_FROM_LOWER_32_SECURE", Messages.EL1_LOWER_32_SYNC_S,	ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_32_SYNC_S, ARMVectorPrinters.EL1_LOWER_32_SYNC_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1L5", "EL1_IRQ_FROM_LOWER_32_SECURE", Messages.EL1_LOWER_32_IRQ_S,	ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_32_IRQ_S, ARMVectorPrinters.EL1_LOWER_32_IRQ_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1L6", "EL1_FIQ_FROM_LOWER_32_SECURE", Messages.EL1_LOWER_32_FIQ_S, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_32_FIQ_S, ARMVectorPrinters.EL1_LOWER_32_FIQ_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);
		vectorCatch("S1L7", "EL1_ABORT_FROM_LOWER_32_SECURE", Messages.EL1_LOWER_32_ABORT_S, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_32_ABORT_S, ARMVectorPrinters.EL1_LOWER_32_ABORT_S_PRINTER, ARMConnectionProperties.STOP_ON_EL1_S);

		// The same sixteen-row layout for non-secure EL1, all sharing STOP_ON_EL1_NS.
		vectorCatch("N1C0", "EL1_SYNC_SP0_NON-SECURE", Messages.EL1_CURRENT_SP0_SYNC_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SP0_SYNC_NS, ARMVectorPrinters.EL1_CURRENT_SP0_SYNC_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1C1", "EL1_IRQ_SP0_NON-SECURE", Messages.EL1_CURRENT_SP0_IRQ_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SP0_IRQ_NS, ARMVectorPrinters.EL1_CURRENT_SP0_IRQ_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1C2", "EL1_FIQ_SP0_NON-SECURE", Messages.EL1_CURRENT_SP0_FIQ_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SP0_FIQ_NS, ARMVectorPrinters.EL1_CURRENT_SP0_FIQ_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1C3", "EL1_ABORT_SP0_NON-SECURE", Messages.EL1_CURRENT_SP0_ABORT_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SP0_ABORT_NS, ARMVectorPrinters.EL1_CURRENT_SP0_ABORT_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);			
		vectorCatch("N1C4", "EL1_SYNC_SPx_NON-SECURE", Messages.EL1_CURRENT_SPX_SYNC_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SPx_SYNC_NS, ARMVectorPrinters.EL1_CURRENT_SPX_SYNC_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1C5", "EL1_IRQ_SPx_NON-SECURE", Messages.EL1_CURRENT_SPX_IRQ_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SPx_IRQ_NS, ARMVectorPrinters.EL1_CURRENT_SPX_IRQ_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1C6", "EL1_FIQ_SPx_NON-SECURE", Messages.EL1_CURRENT_SPX_FIQ_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SPx_FIQ_NS, ARMVectorPrinters.EL1_CURRENT_SPX_FIQ_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1C7", "EL1_ABORT_SPx_NON-SECURE", Messages.EL1_CURRENT_SPX_ABORT_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_CURRENT_SPx_ABORT_NS, ARMVectorPrinters.EL1_CURRENT_SPX_ABORT_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);			
		vectorCatch("N1L0", "EL1_SYNC_FROM_LOWER_64_NON-SECURE", Messages.EL1_LOWER_64_SYNC_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_64_SYNC_NS, ARMVectorPrinters.EL1_LOWER_64_SYNC_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1L1", "EL1_IRQ_FROM_LOWER_64_NON-SECURE", Messages.EL1_LOWER_64_IRQ_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_64_IRQ_NS, ARMVectorPrinters.EL1_LOWER_64_IRQ_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1L2", "EL1_FIQ_FROM_LOWER_64_NON-SECURE", Messages.EL1_LOWER_64_FIQ_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_64_FIQ_NS, ARMVectorPrinters.EL1_LOWER_64_FIQ_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1L3", "EL1_ABORT_FROM_LOWER_64_NON-SECURE", Messages.EL1_LOWER_64_ABORT_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_64_ABORT_NS, ARMVectorPrinters.EL1_LOWER_64_ABORT_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1L4", "EL1_SYNC_FROM_LOWER_32_NON-SECURE", Messages.EL1_LOWER_32_SYNC_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_32_SYNC_NS, ARMVectorPrinters.EL1_LOWER_32_SYNC_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1L5", "EL1_IRQ_FROM_LOWER_32_NON-SECURE", Messages.EL1_LOWER_32_IRQ_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_32_IRQ_NS, ARMVectorPrinters.EL1_LOWER_32_IRQ_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1L6", "EL1_FIQ_FROM_LOWER_32_NON-SECURE", Messages.EL1_LOWER_32_FIQ_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_32_FIQ_NS, ARMVectorPrinters.EL1_LOWER_32_FIQ_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		vectorCatch("N1L7", "EL1_ABORT_FROM_LOWER_32_NON-SECURE", Messages.EL1_LOWER_32_ABORT_NS, ARMBreakpointConditions.ARM_VECTOR_EL1_LOWER_32_ABORT_NS, ARMVectorPrinters.EL1_LOWER_32_ABORT_NS_PRINTER, ARMConnectionProperties.STOP_ON_EL1_NS);
		
		// The same sixteen-row layout for EL2, all sharing STOP_ON_EL2_NS.
		vectorCatch("E2C0", "EL2_SYNC_SP0", Messages.EL2_CURRENT_SP0_SYNC, ARMBreakpointConditions.ARM_VECTOR_EL2_CURRENT_SP0_SYNC, ARMVectorPrinters.EL2_CURRENT_SP0_SYNC_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2C1", "EL2_IRQ_SP0", Messages.EL2_CURRENT_SP0_IRQ, ARMBreakpointConditions.ARM_VECTOR_EL2_CURRENT_SP0_IRQ, ARMVectorPrinters.EL2_CURRENT_SP0_IRQ_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2C2", "EL2_FIQ_SP0", Messages.EL2_CURRENT_SP0_FIQ, ARMBreakpointConditions.ARM_VECTOR_EL2_CURRENT_SP0_FIQ, ARMVectorPrinters.EL2_CURRENT_SP0_FIQ_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2C3", "EL2_ABORT_SP0", Messages.EL2_CURRENT_SP0_ABORT, ARMBreakpointConditions.ARM_VECTOR_EL2_CURRENT_SP0_ABORT, ARMVectorPrinters.EL2_CURRENT_SP0_ABORT_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);			
		vectorCatch("E2C4", "EL2_SYNC_SPx", Messages.EL2_CURRENT_SPX_SYNC, ARMBreakpointConditions.ARM_VECTOR_EL2_CURRENT_SPx_SYNC, ARMVectorPrinters.EL2_CURRENT_SPX_SYNC_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2C5", "EL2_IRQ_SPx", Messages.EL2_CURRENT_SPX_IRQ, ARMBreakpointConditions.ARM_VECTOR_EL2_CURRENT_SPx_IRQ, ARMVectorPrinters.EL2_CURRENT_SPX_IRQ_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2C6", "EL2_FIQ_SPx", Messages.EL2_CURRENT_SPX_FIQ, ARMBreakpointConditions.ARM_VECTOR_EL2_CURRENT_SPx_FIQ, ARMVectorPrinters.EL2_CURRENT_SPX_FIQ_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2C7", "EL2_ABORT_SPx", Messages.EL2_CURRENT_SPX_ABORT, ARMBreakpointConditions.ARM_VECTOR_EL2_CURRENT_SPx_ABORT, ARMVectorPrinters.EL2_CURRENT_SPX_ABORT_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);			
		vectorCatch("E2L0", "EL2_SYNC_FROM_LOWER_64", Messages.EL2_LOWER_64_SYNC, ARMBreakpointConditions.ARM_VECTOR_EL2_LOWER_64_SYNC, ARMVectorPrinters.EL2_LOWER_64_SYNC_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2L1", "EL2_IRQ_FROM_LOWER_64", Messages.EL2_LOWER_64_IRQ, ARMBreakpointConditions.ARM_VECTOR_EL2_LOWER_64_IRQ, ARMVectorPrinters.EL2_LOWER_64_IRQ_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2L2", "EL2_FIQ_FROM_LOWER_64", Messages.EL2_LOWER_64_FIQ, ARMBreakpointConditions.ARM_VECTOR_EL2_LOWER_64_FIQ, ARMVectorPrinters.EL2_LOWER_64_FIQ_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2L3", "EL2_ABORT_FROM_LOWER_64", Messages.EL2_LOWER_64_ABORT, ARMBreakpointConditions.ARM_VECTOR_EL2_LOWER_64_ABORT, ARMVectorPrinters.EL2_LOWER_64_ABORT_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2L4", "EL2_SYNC_FROM_LOWER_32", Messages.EL2_LOWER_32_SYNC, ARMBreakpointConditions.ARM_VECTOR_EL2_LOWER_32_SYNC, ARMVectorPrinters.EL2_LOWER_32_SYNC_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2L5", "EL2_IRQ_FROM_LOWER_32", Messages.EL2_LOWER_32_IRQ, ARMBreakpointConditions.ARM_VECTOR_EL2_LOWER_32_IRQ, ARMVectorPrinters.EL2_LOWER_32_IRQ_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2L6", "EL2_FIQ_FROM_LOWER_32", Messages.EL2_LOWER_32_FIQ, ARMBreakpointConditions.ARM_VECTOR_EL2_LOWER_32_FIQ, ARMVectorPrinters.EL2_LOWER_32_FIQ_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
		vectorCatch("E2L7", "EL2_ABORT_FROM_LOWER_32", Messages.EL2_LOWER_32_ABORT, ARMBreakpointConditions.ARM_VECTOR_EL2_LOWER_32_ABORT, ARMVectorPrinters.EL2_LOWER_32_ABORT_PRINTER, ARMConnectionProperties.STOP_ON_EL2_NS);
				
		// The same sixteen-row layout for EL3, all sharing STOP_ON_EL3_S.
		vectorCatch("E3C0", "EL3_SYNC_SP0", Messages.EL3_CURRENT_SP0_SYNC, ARMBreakpointConditions.ARM_VECTOR_EL3_CURRENT_SP0_SYNC, ARMVectorPrinters.EL3_CURRENT_SP0_SYNC_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3C1", "EL3_IRQ_SP0", Messages.EL3_CURRENT_SP0_IRQ, ARMBreakpointConditions.ARM_VECTOR_EL3_CURRENT_SP0_IRQ, ARMVectorPrinters.EL3_CURRENT_SP0_IRQ_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3C2", "EL3_FIQ_SP0", Messages.EL3_CURRENT_SP0_FIQ, ARMBreakpointConditions.ARM_VECTOR_EL3_CURRENT_SP0_FIQ, ARMVectorPrinters.EL3_CURRENT_SP0_FIQ_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3C3", "EL3_ABORT_SP0", Messages.EL3_CURRENT_SP0_ABORT, ARMBreakpointConditions.ARM_VECTOR_EL3_CURRENT_SP0_ABORT, ARMVectorPrinters.EL3_CURRENT_SP0_ABORT_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);			
		vectorCatch("E3C4", "EL3_SYNC_SPx", Messages.EL3_CURRENT_SPX_SYNC, ARMBreakpointConditions.ARM_VECTOR_EL3_CURRENT_SPx_SYNC, ARMVectorPrinters.EL3_CURRENT_SPX_SYNC_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3C5", "EL3_IRQ_SPx", Messages.EL3_CURRENT_SPX_IRQ, ARMBreakpointConditions.ARM_VECTOR_EL3_CURRENT_SPx_IRQ, ARMVectorPrinters.EL3_CURRENT_SPX_IRQ_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3C6", "EL3_FIQ_SPx", Messages.EL3_CURRENT_SPX_FIQ, ARMBreakpointConditions.ARM_VECTOR_EL3_CURRENT_SPx_FIQ, ARMVectorPrinters.EL3_CURRENT_SPX_FIQ_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3C7", "EL3_ABORT_SPx", Messages.EL3_CURRENT_SPX_ABORT, ARMBreakpointConditions.ARM_VECTOR_EL3_CURRENT_SPx_ABORT, ARMVectorPrinters.EL3_CURRENT_SPX_ABORT_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);			
		vectorCatch("E3L0", "EL3_SYNC_FROM_LOWER_64", Messages.EL3_LOWER_64_SYNC, ARMBreakpointConditions.ARM_VECTOR_EL3_LOWER_64_SYNC, ARMVectorPrinters.EL3_LOWER_64_SYNC_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3L1", "EL3_IRQ_FROM_LOWER_64", Messages.EL3_LOWER_64_IRQ, ARMBreakpointConditions.ARM_VECTOR_EL3_LOWER_64_IRQ, ARMVectorPrinters.EL3_LOWER_64_IRQ_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3L2", "EL3_FIQ_FROM_LOWER_64", Messages.EL3_LOWER_64_FIQ, ARMBreakpointConditions.ARM_VECTOR_EL3_LOWER_64_FIQ, ARMVectorPrinters.EL3_LOWER_64_FIQ_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3L3", "EL3_ABORT_FROM_LOWER_64", Messages.EL3_LOWER_64_ABORT, ARMBreakpointConditions.ARM_VECTOR_EL3_LOWER_64_ABORT, ARMVectorPrinters.EL3_LOWER_64_ABORT_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3L4", "EL3_SYNC_FROM_LOWER_32", Messages.EL3_LOWER_32_SYNC, ARMBreakpointConditions.ARM_VECTOR_EL3_LOWER_32_SYNC, ARMVectorPrinters.EL3_LOWER_32_SYNC_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3L5", "EL3_IRQ_FROM_LOWER_32", Messages.EL3_LOWER_32_IRQ, ARMBreakpointConditions.ARM_VECTOR_EL3_LOWER_32_IRQ, ARMVectorPrinters.EL3_LOWER_32_IRQ_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3L6", "EL3_FIQ_FROM_LOWER_32", Messages.EL3_LOWER_32_FIQ, ARMBreakpointConditions.ARM_VECTOR_EL3_LOWER_32_FIQ, ARMVectorPrinters.EL3_LOWER_32_FIQ_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);
		vectorCatch("E3L7", "EL3_ABORT_FROM_LOWER_32", Messages.EL3_LOWER_32_ABORT, ARMBreakpointConditions.ARM_VECTOR_EL3_LOWER_32_ABORT, ARMVectorPrinters.EL3_LOWER_32_ABORT_PRINTER, ARMConnectionProperties.STOP_ON_EL3_S);		
	}
	
	/**
	 * Capability flags start false and are reset at the start of every capability check, so before
	 * checkBreakpointSupport runs addCapabilities offers only the instruction-set condition.
	 */
	private boolean m_hasSoftwareBreaks = false;
	private boolean m_hasHardwareBreaks = false;
	private boolean m_hasWatchpoints = false;
	private boolean m_hasVectorCatch = false;
	private boolean m_hasContextBreaks = false;
	private boolean m_hasVMIDBreaks = false;
	
	/**
	 * Subset of VECTOR_CATCH_MAP the device supports, in registration order; null until
	 * checkSupportedVectors runs, which is why isProcessorBreakpoint and listAvailableVectors
	 * guard before touching it.
	 */
	private Map<PropertyKey<Object>, VectorInformation> m_SupportedVectors;
	
	/**
	 * Software breakpoint to the ID returned by setSWBreak; the entry is added only after the
	 * device call succeeds and removed only after the device clear succeeds.
	 */
	private final Map<IBreakpoint, Integer> m_SWBreakpoints = new HashMap<IBreakpoint, Integer>();
	/**
	 * Hardware breakpoint to device ID. This holds plain address and data breakpoints, standalone
	 * context or VMID breakpoints, and the address half of linked breakpoints.
	 */
	private final Map<IBreakpoint, Integer> m_HWBreakpoints = new HashMap<IBreakpoint, Integer>();

	/**
	 * Device ID of each shared context or VMID comparator that address breakpoints link to.
	 * BreakpointContext does not override equals or hashCode, so keys compare by identity; lookups
	 * go through findContextBreakpoint, which compares the fields.
	 */
	private final Map<BreakpointContext, Integer> m_LinkedBreakpoints = new HashMap<BreakpointContext, Integer>();
	/**
	 * Device vector or signal name to the breakpoint that last set it; setting the same name again
	 * replaces the entry, and clearing removes it whichever breakpoint set it.
	 */
	private final Map<String, IBreakpoint> m_SetVectors = new HashMap<String, IBreakpoint>();
	
	private final IDevice m_device;
	private final IRDDIErrorHandler m_errorHandler;	
	/**
	 * Chooses which address-space flag table setHardwareBreakpoint uses: makeAddressSpaceFlagsV8
	 * or makeAddressSpaceFlagsNonV8.
	 */
	private final boolean m_architecture_is_v8;	
	
	// contextid + vmid combine as the one identifier for the context of a breakpoint
	// one or both values can be null
	static class BreakpointContext {
		/**
		 * Null means the context ID is not part of the identity; findContextBreakpoint treats null
		 * as matching only null.
		 */
		public Long contextid;
		public Integer vmid;
		
		/**
		 * Copies both values; a null argument leaves the matching field null.
		 */
		BreakpointContext( Long context, Integer vm ) {
			if (context!=null)
				contextid = context.longValue();
			if (vm!=null)
				vmid = vm.intValue();
		}
	}
	
	/** Create the breakpoint support object. 
	 * @param device the device
	 * @param errorHandler the error handler
	 * @param architectureIsV8 true if the processor is an ARM v8 architecture
	 */
	public BreakpointSupport(IDevice device, IRDDIErrorHandler errorHandler, boolean architectureIsV8) {
		// Only stores its arguments and does not query the device, so capabilities stay unknown
		// until checkBreakpointSupport is called.
		m_device = device;
		m_errorHandler = errorHandler;
		m_architecture_is_v8 = architectureIsV8;
	}
	
	void checkBreakpointSupport() {
		// Capabilities must be read first because the vector-catch flag they set decides whether
		// the vector and signal maps are built at all.
		checkBreakpointCapabilties();
		
		if (m_hasVectorCatch) {
			checkSupportedVectors();
		}
	}

	/**
	 * Check the breakpoint capabilities of the RDDI device and update the flags.
	 */
	private void checkBreakpointCapabilties() {
		// Resetting first means a repeated check reflects only the current device answer, and a
		// failed or short query leaves every kind unsupported.
		m_hasSoftwareBreaks = false;
		m_hasHardwareBreaks = false;
		m_hasWatchpoints = false;
		m_hasVectorCatch = false;
		m_hasContextBreaks = false;
		m_hasVMIDBreaks = false;
		
		synchronized (m_device) {
			try {
				int[] brkCaps;
				// Reads the breakpoint capability block as an array of words; only words 0, 1 and
				// 4 are inspected below.
				brkCaps = CapabilityUtils.getCapabilitiesBlock(m_device, RDDI_CAP_ID.RDDI_CAP_BRK, 35);
				// A block of fewer than five words cannot supply word 4, so it only logs a warning
				// and all flags stay false.
				if( brkCaps.length < 5) {
					m_log.warn( Messages.INVALID_BREAKPOINT_CAPABILITIES.format(m_device) );
				} else {
					// software breakpoints
					if ((brkCaps[0] & 1) != 0) {
						// Each flag is a single bit test. For example, word 0 = 6 and word 1 = 4
						// give no software breaks (bit value 1 clear), hardware breaks allowed
						// (value 2 set), execution breakpoints but no watchpoints from word 1, and
						// vector catch (value 4 set).
						m_hasSoftwareBreaks = true;
					}
					
					// hardware breakpoints: execution and data access
					if ((brkCaps[0] & 2) != 0) {
						// Word 1 is consulted only when word 0 reports hardware breakpoints, so
						// execution breakpoints and watchpoints both depend on that bit.
						if ((brkCaps[1] & 4) != 0) {
							m_hasHardwareBreaks = true;
						}
						if ((brkCaps[1] & 2) != 0) {
							m_hasWatchpoints = true;
						}
					}
					
					// processor (vector catch) breakpoints
					if ((brkCaps[0] & 4) != 0) {
						m_hasVectorCatch = true;
					}
					
					// linked context ID breakpoints
					if ((brkCaps[4] & 0x80) != 0) {
						m_hasContextBreaks = true;
					
						// Appended on every capability check that sees this bit, and never removed
						// here.
						commandLineOptions.add( new ContextIDBreakpointOption() );
					}
					
					// VMID breakpoints
					if ((brkCaps[4] & 0x200) != 0) {
						// Tested independently of the context-ID bit, so a device can offer VMID
						// conditions without context-ID conditions.
						m_hasVMIDBreaks = true;
					}
				 }
			}
			catch (DTSLException e) {
				// The error handler is told first; the failure is only logged, so construction
				// continues with every flag still false.
				m_errorHandler.handleRDDIError(e);
				m_log.warn(Messages.FAILED_TO_GET_BREAKPOINT_CAPABILITIES.format(m_device.getName()), e);
			}
		}
	}

	private void checkSupportedVectors() {
		// Both maps are replaced with fresh ones on each call, so names from an earlier query do
		// not linger.
		m_SupportedVectors = new LinkedHashMap<PropertyKey<Object>, VectorInformation>();
		m_SupportedSignalMap = new HashMap<PropertyKey<Integer>, String>();
		
		synchronized (m_device) {
			try {
				String[] procBreakNames = m_device.listProcBreaks();
				
				// A set makes each membership test below a hash lookup instead of a scan of the
				// array.
				Set<String> procBreaks = new HashSet<String>( Arrays.asList(procBreakNames));
				
				// Walking the static table rather than the device names keeps the supported subset
				// in registration order and ignores device names the table does not know.
				for(Map.Entry<PropertyKey<Object>, VectorInformation> vector: VECTOR_CATCH_MAP.entrySet()) {
					if(procBreaks.contains(vector.getValue().getVectorName())) {
						m_SupportedVectors.put(vector.getKey(), vector.getValue());
					}
				}

				for(String procBreakName: procBreakNames) {
					// Matches exactly "S" and three digits. For example "S011" gives substring
					// "011", parseInt gives 11, and the key SIGNAL_CONDS.get(11) maps back to
					// "S011"; "S000" gives 0 and is skipped.
					if(procBreakName.matches("^S[0-9][0-9][0-9]$")) {
						int key = Integer.parseInt(procBreakName.substring(1));
						
						if (key!=0)
							m_SupportedSignalMap.put(SignalConditions.SIGNAL_CONDS.get(key), procBreakName);	
					}
				}	
				
			} catch (DTSLException e) {
				// Both maps were created before the try, so after a failure they are non-null but
				// may be empty or only partly filled.
				m_errorHandler.handleRDDIError(e);
				m_log.warn(Messages.PROCESSOR_BREAK_QUERY_FAILED, e);
			}
		}
	}
	
	/** Method to add capabilities to a breakpoint based on the supported capabilities of the device.<p>
	 * 
	 * @param execContext - a valid execution context (unused)
	 * @param breakpoint  - the breakpoint to add capabilities to
	 * @throws DebugException
	 */
	@Override
	public void addCapabilities(IExecutionContext execContext, IBreakpoint breakpoint) throws DebugException {
		// Each supported kind is added as a condition with a null value, which the caller later
		// selects and fills in; execContext is not read.
		m_log.debug( "Adding breakpoint capabilities to breakpoint " + breakpoint );
	
		if (m_hasSoftwareBreaks) {
			breakpoint.addCondition(new BreakpointCondition<IAddress>(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS, null));
		}
	
		if (m_hasHardwareBreaks) {
			breakpoint.addCondition(new BreakpointCondition<IAddress>(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS, null));
		}
	
		if (m_hasWatchpoints) {
			// Watchpoints get three address variants; setHardwareBreakpoint takes the first one
			// selected, in the order access, read, write.
			breakpoint.addCondition(new BreakpointCondition<IAddress>(BreakpointConditions.DATA_ACCESS_ADDRESS, null));
			breakpoint.addCondition(new BreakpointCondition<IAddress>(BreakpointConditions.DATA_READ_ADDRESS, null));
			breakpoint.addCondition(new BreakpointCondition<IAddress>(BreakpointConditions.DATA_WRITE_ADDRESS, null));
	
			// Data length goes with the watchpoint conditions because setHardwareBreakpoint
			// rejects a data breakpoint whose length is missing or not 32.
			breakpoint.addCondition(new BreakpointCondition<Long>(BreakpointConditions.DATA_LENGTH_BITS, null));
		}
	
		if (m_hasContextBreaks) {
			breakpoint.addCondition(new ContextBreakpointCondition(BreakpointConditions.CONTEXT_ID, null));
		}
		
		if (m_hasVMIDBreaks) {
			breakpoint.addCondition(new BreakpointCondition<Integer>( BreakpointConditions.VM_ID, null));
		}
		
		// Added whatever the flags say, since both software and hardware execution breakpoints
		// read it to choose Thumb or AArch64 encoding.
		breakpoint.addCondition(new BreakpointCondition<IInstructionSet>( BreakpointConditions.INSTRUCTION_SET, null));
		
		if (m_hasVectorCatch) {
			// Only vectors the device listed are offered, and signal conditions are offered only
			// under vector catch as well.
			for(Map.Entry<PropertyKey<Object>, VectorInformation> vector: m_SupportedVectors.entrySet()) {
				breakpoint.addCondition( new BreakpointCondition<Object>(vector.getKey(), null));
			}
			
			for(Map.Entry<PropertyKey<Integer>, String> vector: m_SupportedSignalMap.entrySet()) {
				breakpoint.addCondition( new BreakpointCondition<Integer>(vector.getKey(), null));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport#clear(com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint)
	 */
	@Override
	public void clear(IBreakpoint breakpoint) throws DebugException {
		try {
			// Same classification order as set, so each breakpoint is cleared by the path that set
			// it; context comes before hardware because a breakpoint carrying both a context and
			// an address was set through setContextBreakpoint.
			if (isSoftwareBreakpoint(breakpoint)) {
				clearSoftwareBreakpoint(breakpoint);
			} else if (isContextBreakpoint(breakpoint)) {
				clearContextBreakpoint(breakpoint);
			} else if (isHardwareBreakpoint(breakpoint)) {
				clearHardwareBreakpoint(breakpoint);
			} else if (isProcessorBreakpoint(breakpoint)) {
				clearProcessorBreakpoint(breakpoint);
			} else if (isSignalBreakpoint(breakpoint)) {
				clearSignalBreakpoint(breakpoint);
			}
		
		} catch (DTSLException e) {
			// Device failures are wrapped with the breakpoint text. A breakpoint matching none of
			// the kinds is silently ignored here, whereas set throws for it.
			m_errorHandler.handleRDDIError(e);
			throw new BreakpointException( Messages.BREAKPOINT_DELETE_FAILED.format(breakpoint.toString()), e );
		}
	}

	/** Clear the software breakpoint on the device.<p>
	 * 
	 * @param breakpoint - the breakpoint to clear
	 * @throws DebugException
	 * @throws DTSLException
	 */
	private void clearSoftwareBreakpoint(IBreakpoint breakpoint) throws DebugException, DTSLException {
		synchronized (m_device) {
			// A breakpoint never recorded, or already cleared, has no ID and raises a not-set
			// error.
			Integer brkId = m_SWBreakpoints.get(breakpoint);
			if (brkId == null) {
				throw new BreakpointException( Messages.BREAKPOINT_DELETE_FAILED_NOT_SET.format(breakpoint.toString() ) );
			}

			m_log.debug( "Removing software break " + brkId);
			// The device is cleared before the map entry is removed, so if the device call throws
			// the entry survives and a later clear can retry.
			m_device.clearSWBreak(brkId);
			
			m_SWBreakpoints.remove(breakpoint);
		}
	}

	/** Clear the context breakpoint.<p> 
	 * 
	 * @param breakpoint
	 * @throws DebugException
	 * @throws DTSLException
	 */
	private void clearContextBreakpoint(IBreakpoint breakpoint) throws DebugException, DTSLException {
		// 1st remove the hardware breakpoint that uses this one
		clearHardwareBreakpoint(breakpoint);
		
		// then delete the context breakpoint if it no longer has any context
		ArrayList<BreakpointContext> toDelete = new ArrayList<BreakpointContext>();
		// After the address half is gone, each shared context entry is counted against the
		// remaining hardware breakpoints that resolve to it through findContextBreakpoint,
		// compared by reference. Example: two address breakpoints on context 5 share one entry;
		// clearing the first leaves a count of 1 and keeps it, and clearing the second leaves 0
		// and frees it.
		for ( BreakpointContext linkedBreakpoint : m_LinkedBreakpoints.keySet() ) {
			int matchCount = 0;
			for (IBreakpoint b : m_HWBreakpoints.keySet()) {
				if (isContextBreakpoint(b)) {
					if (findContextBreakpoint(b) == linkedBreakpoint) matchCount++;
				}
			}
			if (matchCount == 0) toDelete.add(linkedBreakpoint);
		}
		// Entries are collected first and removed in a second loop, because removing from
		// m_LinkedBreakpoints while iterating its key set would throw
		// ConcurrentModificationException.
		for ( BreakpointContext linkedBreakpoint : toDelete ) {
			synchronized (m_device) {
				Integer brkId = m_LinkedBreakpoints.get(linkedBreakpoint);
				if (brkId == null) {
					throw new BreakpointException( Messages.BREAKPOINT_DELETE_FAILED_NOT_SET.format(breakpoint.toString() ) );
				}

				m_log.debug( "Removing hardware break " + brkId);
				// Frees the shared comparator on the device before forgetting its ID.
				m_device.clearHWBreak(brkId);

				m_LinkedBreakpoints.remove(linkedBreakpoint);
			}
		}
	}
	
	/** Clear the hardware breakpoint.
	 * 
	 * @param breakpoint - the breakpoint to clear
	 * @throws DebugException
	 * @throws DTSLException
	 */
	private void clearHardwareBreakpoint(IBreakpoint breakpoint) throws DebugException, DTSLException {
		synchronized (m_device) {
			// Shared by plain hardware clears and by clearContextBreakpoint; it is the only path
			// that removes entries from m_HWBreakpoints.
			Integer brkId = m_HWBreakpoints.get(breakpoint);
			if (brkId == null) {
				throw new BreakpointException( Messages.BREAKPOINT_DELETE_FAILED_NOT_SET.format(breakpoint.toString() ) );
			}

			m_log.debug( "Removing hardware break " + brkId);
			m_device.clearHWBreak(brkId);

			m_HWBreakpoints.remove(breakpoint);
		}
	}
			
	/** Clear entries from the processor break vectors.
	 * 
	 * @param breakpoint - the breakpoint to clear
	 * @throws DebugException
	 * @throws DTSLException
	 */
	private void clearProcessorBreakpoint(IBreakpoint breakpoint) throws DebugException, DTSLException {
		synchronized (m_device) {
			// One breakpoint may select several vectors, so every supported vector whose condition
			// is selected on it is cleared, not just the first.
			for(Map.Entry<PropertyKey<Object>, VectorInformation> vector: m_SupportedVectors.entrySet()) {
				IBreakpointCondition<?> cond =breakpoint.findSelectedCondition(vector.getKey());
				if(cond != null) {
					m_log.debug("Clearing " + vector.getValue() + " vector catch");
					m_device.clearProcBreak(vector.getValue().getVectorName());
					m_SetVectors.remove(vector.getValue().getVectorName());
				}
			}
		}
	}
	
	/** Clear entries from the processor break vectors for signals.
	 * 
	 * @param breakpoint  - the breakpoint to clear
	 * @throws DebugException
	 * @throws DTSLException
	 */
	private void clearSignalBreakpoint(IBreakpoint breakpoint) throws DebugException, DTSLException {
		synchronized (m_device) {
			// Same pattern for signals: every selected signal condition has its "S" name cleared
			// on the device and dropped from m_SetVectors.
			for(Map.Entry<PropertyKey<Integer>, String> vector: m_SupportedSignalMap.entrySet()) {
				PropertyKey<Integer> pk = vector.getKey();
				IBreakpointCondition<Integer> cond =breakpoint.findSelectedCondition(pk);
				if(cond != null) {
					m_log.debug("Clearing " + vector.getValue() + " signal catch");
					m_device.clearProcBreak(vector.getValue());
					m_SetVectors.remove(vector.getValue());
				}
			}
		}
	}	
	
	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport#set(com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint, com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext)
	 */
	@Override
	public void set(IBreakpoint breakpoint, IExecutionContext execContext) throws DebugException {
		// Unlike clear, a breakpoint that fits no kind raises UNKNOWN_BREAKPOINT_TYPE.
		m_log.debug( "Setting breakpoint " + breakpoint );
		
		// Order decides ties: a software execution address wins over everything; context or VMID
		// comes before a plain hardware address so the linked comparator exists before the address
		// half is set.
		if (isSoftwareBreakpoint(breakpoint))
			setSoftwareBreakpoint(breakpoint);
		else if (isContextBreakpoint(breakpoint)) 
			setContextBreakpoint(breakpoint);
		else if (isHardwareBreakpoint(breakpoint)) 
			setHardwareBreakpoint(breakpoint);
		else if (isProcessorBreakpoint(breakpoint))
			setProcessorBreakpoint(breakpoint);
		else if (isSignalBreakpoint(breakpoint))
			setSignalBreakpoint(breakpoint);
		else
			throw new BreakpointException( Messages.UNKNOWN_BREAKPOINT_TYPE.format(breakpoint.toString()) );
	}
	
	/** Set a software breakpoint on the device.<p>
	 * A software breakpoint is indicated by the breakpoint having a software execution address condition.
	 * 
	 * @param breakpoint
	 * @throws DebugException
	 */
	private void setSoftwareBreakpoint(IBreakpoint breakpoint) throws DebugException {
		IAddress address;
		// isSoftwareBreakpoint already required this condition and its value to be non-null, so
		// both are used without checks.
		IBreakpointCondition<IAddress> condition = breakpoint.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
		address = condition.getValue();

		long page;
		long addr;
		
		// Splits the address into the page and offset pair the device takes. For example the
		// 64-bit 0xFFFF000012345678 gives page 0xFFFF0000 and addr 0x12345678; the unsigned shift
		// keeps the page non-negative.
		switch (address.getSizeInBits()) {
			case 32:
				page = 0;
				addr = address.getAddress();
				break;
	
			case 64:
				page = address.getAddress() >>> 32;
				addr = address.getAddress() & 0xFFFFFFFFL;
				break;
	
			default:
				// Addresses must be either 32 bit or 64 bit wide.
				throw new BreakpointException( Messages.BREAKPOINT_ADDRESS_INVALID.format(address) );
		}

		// breakpoint type: 0 = ARM, 1 = Thumb, 3 = AArch64
		int brkType = 0;
		// Without an instruction-set condition the type stays 0; Thumb sets 1 and A64 sets 3.
		IBreakpointCondition<IInstructionSet> instrSet = breakpoint.findSelectedCondition(BreakpointConditions.INSTRUCTION_SET);
		if (instrSet != null && instrSet.getValue() instanceof InstructionSetThumb) {
			brkType = 1;
		}
		if (instrSet != null && instrSet.getValue() instanceof InstructionSetA64) {
			brkType = 3;
		}
		
		if (brkType == 0) {
			m_log.debug("Setting arm breakpoint at " + addr);
		}
		if (brkType == 1) {
			m_log.debug("Setting thumb breakpoint at " + addr);
		}	
		if (brkType == 3) {
			m_log.debug("Setting AArch64 breakpoint at " + addr);
		}	
		
		// The type sits in the low bits and the address space adds a high flag. Example: a Thumb
		// breakpoint in NORMAL gives 1 | 0x80 = 0x81, in HYPERVISOR 1 | 0xC0 = 0xC1; address
		// spaces not listed add nothing.
		int brkFlags = brkType;
		IAddressSpace addressSpace = address.getAddressSpace();
		
		// Physical address spaces, 32-bit or 64-bit, are refused before any device call.
		if (addressSpace.equals(ARMAddressSpaces.PHYSICAL) || 
			addressSpace.equals(ARMAddressSpaces.NORMAL_PHYSICAL) ||
			addressSpace.equals(ARMAddressSpaces.SECURE_PHYSICAL) ||
			
			addressSpace.equals(ARMAddressSpaces.PHYSICAL64) || 
			addressSpace.equals(ARMAddressSpaces.NORMAL_PHYSICAL64) ||
			addressSpace.equals(ARMAddressSpaces.SECURE_PHYSICAL64) ) {	
			throw new BreakpointException( Messages.BREAKPOINT_UNSUPPORTED_RULE);
		} else if (addressSpace.equals(ARMAddressSpaces.SECURE) || 
				   addressSpace.equals(ARMAddressSpaces.EL1_SECURE64)) {
			brkFlags |= 0x40;
		} else if (addressSpace.equals(ARMAddressSpaces.NORMAL) ||
				   addressSpace.equals(ARMAddressSpaces.EL1_NORMAL64)) {
			brkFlags |= 0x80;
		} else if (addressSpace.equals(ARMAddressSpaces.HYPERVISOR) ||
				   addressSpace.equals(ARMAddressSpaces.EL2_64) ) {
			brkFlags |= 0xc0;
		} else if (addressSpace.equals(ARMAddressSpaces.EL3_64) ) {
			brkFlags |= 0x20;
		}
		
		synchronized (m_device) {
			try {
				// The mapping is recorded only after setSWBreak returns an ID, so a failed set
				// leaves no entry behind.
				int brkId = m_device.setSWBreak(page, addr, brkFlags);
				m_SWBreakpoints.put( breakpoint, brkId);
				
				m_log.debug("Set software breakpoint ID " + brkId);
				
			} catch (DTSLException e) {
				m_errorHandler.handleRDDIError(e);
				throw new BreakpointException( Messages.BREAKPOINT_CREATE_FAILED.format(address.toString()), e );
			}
		}
	}

	/**
	 * Returns null when the key is not selected on the breakpoint, which setHardwareBreakpoint
	 * uses to try the next address kind.
	 */
	private IAddress getBreakpointAddress(IBreakpoint breakpoint, PropertyKey<IAddress> key) throws DebugException {
		IAddress addr = null;
		IBreakpointCondition<IAddress> condition = breakpoint.findSelectedCondition(key);
		if (condition != null) addr = condition.getValue();
		return addr;
	}
	
	/**
	 * Null when no context-ID condition is selected or its value is null; findContextBreakpoint
	 * and setContextBreakpoint treat null as absent.
	 */
	private Long getBreakpointContextID(IBreakpoint breakpoint) throws DebugException {
		Long id = null;
		IBreakpointCondition<Long> condition = breakpoint.findSelectedCondition(BreakpointConditions.CONTEXT_ID);
		if (condition != null) id = condition.getValue();
		return id;
	}
	
	/**
	 * Null when no VMID condition is selected or its value is null.
	 */
	private Integer getBreakpointVMID(IBreakpoint breakpoint) throws DebugException {
		Integer id = null;
		IBreakpointCondition<Integer> condition = breakpoint.findSelectedCondition(BreakpointConditions.VM_ID);
		if (condition != null) id = condition.getValue();
		return id;
	}

	/**
	 * Value ORed into the hardware-breakpoint input word on v8 targets; spaces not listed
	 * contribute 0. Example: a Thumb execution breakpoint in NORMAL gives 0x20000 | 28 = 0x2001C.
	 */
	private static int makeAddressSpaceFlagsV8(IAddressSpace addressSpace)
	{
		if (addressSpace.equals(ARMAddressSpaces.SECURE) ||
			addressSpace.equals(ARMAddressSpaces.EL1_SECURE64)) {
			return 44;
		} else if (addressSpace.equals(ARMAddressSpaces.NORMAL) ||
				   addressSpace.equals(ARMAddressSpaces.EL1_NORMAL64)) {
			return 28;
		} else if (addressSpace.equals(ARMAddressSpaces.HYPERVISOR) ||
					addressSpace.equals(ARMAddressSpaces.EL2_64)) {
			return 1024;
		} else if (addressSpace.equals(ARMAddressSpaces.EL3_64)) {
			return 2048;
		}

		return 0;
	}

	/**
	 * Non-v8 counterpart with different values for secure and normal; EL3_64 has no value here and
	 * raises an error instead of returning a flag.
	 */
	private static int makeAddressSpaceFlagsNonV8(IAddressSpace addressSpace) throws BreakpointException
	{
		if (addressSpace.equals(ARMAddressSpaces.SECURE) ||
			addressSpace.equals(ARMAddressSpaces.EL1_SECURE64)) {
			return 32;
		} else if (addressSpace.equals(ARMAddressSpaces.NORMAL) ||
				   addressSpace.equals(ARMAddressSpaces.EL1_NORMAL64)) {
			return 16;
		} else if (addressSpace.equals(ARMAddressSpaces.HYPERVISOR) ||
					addressSpace.equals(ARMAddressSpaces.EL2_64)) {
			return 1024;
		} else if (addressSpace.equals(ARMAddressSpaces.EL3_64)) {
			throw new BreakpointException( Messages.EL3HARWARE_BREAKPOINT_NOT_SUPPORTED);
		}
	
		return 0;
	}

	/** Set the hardware breakpoint on the device.<p>
	 * A hardware breakpoint is recognised by the address used as the breakpoint condition.
	 * 
	 * @param breakpoint
	 * @throws DebugException
	 */
	private void setHardwareBreakpoint(IBreakpoint breakpoint) throws DebugException {
		// The type is taken from the first selected address of execution, access, read, write, and
		// that address is the one used.
		RDDI_HWBRK_TYPE brkType = null;
		
		IAddress address = null;
		
		address = getBreakpointAddress( breakpoint, BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
		if (address != null) {
			brkType = RDDI_HWBRK_TYPE.RDDI_HWBRK_EXEC;
		} else {
			address = getBreakpointAddress( breakpoint, BreakpointConditions.DATA_ACCESS_ADDRESS);
			if (address != null) {
				brkType = RDDI_HWBRK_TYPE.RDDI_HWBRK_ACCESS;
			} else {
				address = getBreakpointAddress( breakpoint, BreakpointConditions.DATA_READ_ADDRESS);
				if (address != null) {
					brkType = RDDI_HWBRK_TYPE.RDDI_HWBRK_READ;
				} else {
					address = getBreakpointAddress( breakpoint, BreakpointConditions.DATA_WRITE_ADDRESS);
					if (address != null) {
						brkType = RDDI_HWBRK_TYPE.RDDI_HWBRK_WRITE;
					}
				}
			}

			// check the data length fields
			if (brkType != null) {
				// Only data breakpoints reach this check; the length condition must be selected
				// and equal 32, so 16 or 64 is rejected with its value in the message.
				IBreakpointCondition<Long> condition = breakpoint.findSelectedCondition(BreakpointConditions.DATA_LENGTH_BITS);
				if (condition == null) {
					throw new BreakpointException( Messages.WATCH_DATA_LENGTH_NOT_SET );
				}
				if (condition.getValue() != 32L) {
					throw new BreakpointException( Messages.WATCH_DATA_LENGTH_NOT_SUPPORTED.format(condition.getValue()) );
				}
			}
		}

		long page;
		long addr;

		// Same page and offset split as for software breakpoints.
		switch (address.getSizeInBits()) {
			case 32:
				page = 0;
				addr = address.getAddress();
				break;

			case 64:
				page = address.getAddress() >>> 32;
				addr = address.getAddress() & 0xFFFFFFFFL;
				break;

			default:
				// Addresses must be either 32 bit or 64 bit wide.
				throw new BreakpointException( Messages.BREAKPOINT_ADDRESS_INVALID.format(address) );
		}

		if (brkType == null) {
			throw new BreakpointException( Messages.INVALID_BREAKPOINT.format(address));
		}

		IAddressSpace addressSpace = address.getAddressSpace();
		
		// Physical address spaces are refused before flags or device calls, as with software
		// breakpoints.
		if (addressSpace.equals(ARMAddressSpaces.PHYSICAL) ||
			addressSpace.equals(ARMAddressSpaces.NORMAL_PHYSICAL) ||
			addressSpace.equals(ARMAddressSpaces.SECURE_PHYSICAL) ||
		
			addressSpace.equals(ARMAddressSpaces.PHYSICAL64) || 
			addressSpace.equals(ARMAddressSpaces.NORMAL_PHYSICAL64) ||
			addressSpace.equals(ARMAddressSpaces.SECURE_PHYSICAL64) ) {
			throw new BreakpointException( Messages.BREAKPOINT_UNSUPPORTED_RULE); 
		} else {
			int input = 0;
			
			// check for Thumb mode breakpoint
			if (brkType == RDDI_HWBRK_TYPE.RDDI_HWBRK_EXEC) {
				// The Thumb bit is applied only to execution breakpoints; data breakpoints ignore
				// the instruction set.
				IBreakpointCondition<IInstructionSet> instrSet = breakpoint.findSelectedCondition(BreakpointConditions.INSTRUCTION_SET);
				if (instrSet != null && instrSet.getValue() instanceof InstructionSetThumb) {
					input |= 0x20000;
				}
			}
			
			// The architecture flag given at construction picks the table; on non-v8 an EL3_64
			// address throws here.
			input |= m_architecture_is_v8 ?
						makeAddressSpaceFlagsV8(addressSpace) :
						makeAddressSpaceFlagsNonV8(addressSpace);

			// linked to a context breakpoint?
			int thenHandle = 0;
			// A breakpoint carrying a context ID or VMID is chained to its shared comparator by
			// passing that comparator's device ID as thenHandle; unlinked breakpoints pass 0.
			// setContextBreakpoint creates or reuses the comparator before calling here, and
			// creation fails if none matches.
			if (isContextBreakpoint(breakpoint)) {
				// either this breakpoint is the context breakpoint or is linked to one
				BreakpointContext b = findContextBreakpoint(breakpoint);
				if (b==null) {
					throw new BreakpointException( Messages.BREAKPOINT_CREATE_FAILED.format(address.toString())	);
				}
				// b is a key of m_LinkedBreakpoints, so the lookup returns a value to unbox.
				thenHandle = m_LinkedBreakpoints.get(b);
			}

			synchronized (m_device) {
				m_log.debug("Setting hardware break at " + address);
				try {
					// A single-address comparison with no data-value match, carrying the Thumb and
					// address-space bits in input and the linked comparator ID in thenHandle.
					int brkId = m_device.setHWBreak(brkType, RDDI_HWBRK_ATYPE.RDDI_HWBRK_ASINGLE, page, addr, 0L, 0, 
									 thenHandle, RDDI_HWBRK_DTYPE.RDDI_HWBRK_DNONE, 0L, 0L, input, 0L, 0);
					// Recorded under the breakpoint so clearHardwareBreakpoint and
					// getHardwareBreakpointById can find the device ID.
					m_HWBreakpoints.put(breakpoint, brkId);

					m_log.debug("Set hardware breakpoint ID " + brkId);
					
				}
				catch (DTSLException e) {
					m_errorHandler.handleRDDIError(e);
					throw new BreakpointException( Messages.BREAKPOINT_CREATE_FAILED.format(address.toString()), e );
				}
			}
		}
	}

	/** Search through the stored breakpoints and see if the break condition is already set.
     * @param breakpoint - the breakpoint to check
	 * @return The Context Breakpoint Object for the breakpoint if set.
	 * @throws DebugException
	 */
	private BreakpointContext findContextBreakpoint( IBreakpoint breakpoint ) throws DebugException{
		// Returns the first entry whose context ID and VMID each equal the breakpoint's, null
		// matching only null. Example: context 5 with no VMID matches an entry (5, null) but not
		// (5, 3) or (null, null). setContextBreakpoint adds an entry only when none matches, so at
		// most one entry fits.
		Long contextId = getBreakpointContextID(breakpoint);
		Integer vmid = getBreakpointVMID(breakpoint);
		
		for(BreakpointContext b : m_LinkedBreakpoints.keySet()) {
			// Skips the entry when either side has a context ID and the two differ; the VMID test
			// below follows the same rule.
			if ((contextId!=null || b.contextid!=null) && (contextId==null || !contextId.equals(b.contextid)))
				continue;
			if ((vmid!=null || b.vmid!=null) && (vmid==null || !vmid.equals(b.vmid)))
				continue;

			return b;
		}
		return null;
	}
	
	/** Set the context breakpoint on the device.<p>
	 * A context breakpoint is recognised by the context address used as the breakpoint condition.
	 * 
	 * @param breakpoint
	 * @throws DebugException
	 */
	private void setContextBreakpoint(IBreakpoint breakpoint) throws DebugException {
		// Context comparators are set as execution-type hardware breakpoints.
		final RDDI_HWBRK_TYPE brkType = RDDI_HWBRK_TYPE.RDDI_HWBRK_EXEC; // Context breakpoint
		
		Long contextID = getBreakpointContextID(breakpoint);
		Integer vmid = getBreakpointVMID(breakpoint);
		
		if (contextID == null && vmid == null) {
			// no context breakpoint specified at all
			throw new BreakpointException( Messages.INVALID_BREAKPOINT );
		}
		
		// a breakpoint with both Context and Hardware address is created
		// as a hardware breakpoint that is linked to a hardware breakpoint
		// that contains the Context ID / VMID. If that linked breakpoint
		// already exists it is reused rather than duplicated.
		BreakpointContext contextIsAlreadySet = null;
		// A breakpoint that also carries a hardware or data address becomes the address half of a
		// linked pair; one without an address becomes a standalone context breakpoint.
		Boolean isLinkedTo = false;		
		if (isHardwareBreakpoint(breakpoint)) {
			isLinkedTo = true;
			contextIsAlreadySet = findContextBreakpoint(breakpoint);
		}
		
		// An existing matching comparator is reused, so only the address half is added for it.
		if (contextIsAlreadySet == null) {
			// flags for HW Breakpoint: 0x80 = context ID, 0x200 = VMID, 0x100 = linked
			int input = 0;
			// Example: context 5 with no VMID on a linked breakpoint gives 0x80 | 0x100 = 0x180; a
			// standalone breakpoint with only VMID 3 gives 0x200.
			if (contextID != null) input |= 0x80;
			if (vmid != null) input |= 0x200;
			if (isLinkedTo) input |= 0x100; 

			// Absent values are sent as 0; the input flags tell the device which of the two values
			// to compare.
			long deviceContextID = 0;
			if (contextID != null) deviceContextID = contextID.longValue();
			
			int deviceVMID = 0;
			if (vmid != null) deviceVMID = vmid.intValue();
			
			synchronized (m_device) {
				m_log.debug("Setting hardware context break for ContextID: "+contextID+", VMID: "+vmid);
				try {
					// The context ID goes where an address would go and the VMID in the following
					// slot; no thenHandle is passed, since this is the comparator others link to.
					int brkId = m_device.setHWBreak(brkType, RDDI_HWBRK_ATYPE.RDDI_HWBRK_ASINGLE, 0L, deviceContextID, deviceVMID, 0, 0, 
									RDDI_HWBRK_DTYPE.RDDI_HWBRK_DNONE, 0L, 0L, input, 0L, 0);
					
					// A linked comparator is stored under a new BreakpointContext so later
					// breakpoints can share it; a standalone one is stored under the breakpoint
					// itself, so clear removes it through clearHardwareBreakpoint.
					if ( isLinkedTo ) {
						m_LinkedBreakpoints.put( new BreakpointContext(contextID, vmid), brkId );
					} else {
						m_HWBreakpoints.put(breakpoint, brkId);
					}
	
					m_log.debug("Set hardware breakpoint ID " + brkId);	
				}
				catch (DTSLException e) {
					m_errorHandler.handleRDDIError(e);
					throw new BreakpointException( Messages.CONTEXT_BREAKPOINT_CREATE_FAILED, e );
				}
			}
		}
		
		// The address half is set last, so findContextBreakpoint inside setHardwareBreakpoint
		// finds the comparator just stored or reused.
		if (isLinkedTo) setHardwareBreakpoint(breakpoint);
	}
	
	/** Set processor breakpoints on the vectors.
	 * 
	 * @param breakpoint
	 * @throws DebugException
	 */
	private void setProcessorBreakpoint(IBreakpoint breakpoint) throws DebugException {
		// Sets every selected supported vector; if one device call fails the method throws, and
		// vectors set earlier in the loop stay set and recorded.
		synchronized (m_device) {
			for(Map.Entry<PropertyKey<Object>, VectorInformation> vector: m_SupportedVectors.entrySet()) {
				IBreakpointCondition<?> cond = breakpoint.findSelectedCondition(vector.getKey());
				if(cond != null) {
					try {
						m_log.debug("Setting " + vector.getValue() + " vector catch");
						m_device.setProcBreak(vector.getValue().getVectorName());
						m_SetVectors.put(vector.getValue().getVectorName(), breakpoint);
					}
					catch (DTSLException e) {
						m_errorHandler.handleRDDIError(e);
						throw new BreakpointException( Messages.BREAKPOINT_CREATE_FAILED.format(breakpoint.toString()), e );
					}
				}
			}
		}
	}
	
	/** Set processor breakpoints on the signals.
	 * 
	 * @param breakpoint
	 * @throws DebugException
	 */
	private void setSignalBreakpoint(IBreakpoint breakpoint) throws DebugException {
		// Same loop over the signal map, keyed by the "S" name; a failure stops the loop with
		// earlier signals left set.
		synchronized (m_device) {
			for(Map.Entry<PropertyKey<Integer>, String> vector: m_SupportedSignalMap.entrySet()) {
				IBreakpointCondition<Integer> cond = breakpoint.findSelectedCondition(vector.getKey());
				if(cond != null) {
					try {
						m_log.debug("Setting " + vector.getValue() + " vector catch");
						m_device.setProcBreak(vector.getValue());
						m_SetVectors.put(vector.getValue(), breakpoint);
					}
					catch (DTSLException e) {
						m_errorHandler.handleRDDIError(e);
						throw new BreakpointException( Messages.BREAKPOINT_CREATE_FAILED.format(breakpoint.toString()), e );
					}
				}
			}
		}
	}	
	
	/** Utility method to test if this is a software breakpoint
	 * @param breakpoint
	 * @return
	 * @throws DebugException
	 */
	private boolean isSoftwareBreakpoint(IBreakpoint breakpoint) throws DebugException {
		// A selected condition with a null value does not count, so an unfilled condition from
		// addCapabilities is not mistaken for a request.
		IBreakpointCondition<IAddress> condition = breakpoint.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
		if (condition != null && condition.getValue() != null)
			return true;
		return false;
	}

	/** Utility method to test if this is a hardware breakpoint.
	 * 
	 * @param breakpoint
	 * @return
	 * @throws DebugException
	 */
	private boolean isHardwareBreakpoint(IBreakpoint breakpoint) throws DebugException {
		// Tries the four address kinds in the same order setHardwareBreakpoint uses and reports
		// true for the first with a value.
		IBreakpointCondition<?> condition = breakpoint.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
		if (condition == null || condition.getValue() == null) condition = breakpoint.findSelectedCondition(BreakpointConditions.DATA_ACCESS_ADDRESS);
		if (condition == null || condition.getValue() == null) condition = breakpoint.findSelectedCondition(BreakpointConditions.DATA_READ_ADDRESS);
		if (condition == null || condition.getValue() == null) condition = breakpoint.findSelectedCondition(BreakpointConditions.DATA_WRITE_ADDRESS);
		if (condition != null && condition.getValue() != null)
			return true;
		return false;
	}

	/** Utility method to test if this is a context breakpoint.
	 * 
	 * @param breakpoint
	 * @return 
	 * @throws DebugException
	 */
	private boolean isContextBreakpoint(IBreakpoint breakpoint) throws DebugException {
		// Either a context ID or a VMID with a value is enough; setContextBreakpoint handles one
		// or both.
		IBreakpointCondition<?> condition = breakpoint.findSelectedCondition(BreakpointConditions.CONTEXT_ID);
		if (condition == null || condition.getValue() == null) condition = breakpoint.findSelectedCondition(BreakpointConditions.VM_ID);
		if (condition != null && condition.getValue() != null)
			return true;
		return false;
	}
	
	/** Utility method to test if this is a processor breakpoint.
	 * 
	 * @param breakpoint
	 * @return
	 * @throws DebugException
	 */
	private boolean isProcessorBreakpoint(IBreakpoint breakpoint) throws DebugException {
		// The flag guard keeps a null m_SupportedVectors from being iterated. A selected condition
		// is enough here; its value is not checked.
		if (m_hasVectorCatch)
			for(Map.Entry<PropertyKey<Object>, VectorInformation> vector: m_SupportedVectors.entrySet()) {
				IBreakpointCondition<?> cond = breakpoint.findSelectedCondition(vector.getKey());
				if(cond != null)
					return true;
			}
		return false;
	}
	
	/** Utility method to test if this is a signal breakpoint.
	 * 
	 * @param breakpoint
	 * @return
	 * @throws DebugException
	 */
	private boolean isSignalBreakpoint(IBreakpoint breakpoint) throws DebugException {
		// Scans keys 0 through 999, the range three-digit "S" names can encode, without consulting
		// which signals the device listed.
		for(int i=0;i<1000;i++)
		{
			if (breakpoint.findSelectedCondition(SignalConditions.SIGNAL_CONDS.get(i)) != null)
				return true;
		}

		return false;
	}	

	/* (non-Javadoc)
	 * @see IBreakpointInfo#getSoftwareBreakpointById(long)
	 */
	@Override
	public IBreakpoint getSoftwareBreakpointById(long id) {
		// Linear scan; the int ID widens to long for the comparison, and null is returned when no
		// software breakpoint has that ID.
		for( Map.Entry<IBreakpoint, Integer> e : m_SWBreakpoints.entrySet()) {
			if (e.getValue().intValue() == id) return e.getKey();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see IBreakpointInfo#getHardwareBreakpointById(long)
	 */
	@Override
	public IBreakpoint getHardwareBreakpointById(long id) {
		// Same scan over hardware breakpoints, including standalone context breakpoints and linked
		// address halves, but not the shared comparators in m_LinkedBreakpoints.
		for( Map.Entry<IBreakpoint, Integer> e : m_HWBreakpoints.entrySet()) {
			if (e.getValue().intValue() == id) return e.getKey();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.signals.IVectorSupport#listAvailableVectors()
	 */
	@Override
	public List<IVectorInformation> listAvailableVectors() {
		// Before checkSupportedVectors has run there is no map yet, so an empty list is returned.
		if( m_SupportedVectors  == null)
			return Collections.emptyList();

		// A new list in registration order, so callers can change it without touching the stored
		// map.
		return new ArrayList<IVectorInformation>(m_SupportedVectors.values());
	}	
	
	/* (non-Javadoc)
	 * @see com.belbelio.debug.core.interfaces.signals.IVectorSupport#getVectorBreakpoint(java.lang.String)
	 */
	@Override
	public IBreakpoint getVectorBreakpoint(String vector) {
		// Keyed by device name, such as "DABT" or an "S" signal name; null when nothing is set for
		// that name.
		return m_SetVectors.get(vector);
	}
	
	/**
	 * Immutable description of one vector, built by vectorCatch and shared by every instance
	 * through VECTOR_CATCH_MAP.
	 */
	static class VectorInformation implements IVectorInformation{
		private final String name;
		private final IMessage description;
		private final PropertyKey<Object> breakpointCondition;
		private final ISignalPrinter printer;
		private final PropertyKey<Boolean> stopState;
		private final String commandName;
		
		VectorInformation(String name, String commandName, IMessage description,
				PropertyKey<Object> breakpointCondition, ISignalPrinter printer, PropertyKey<Boolean> stopState) {
			this.name = name;
			this.commandName = commandName;
			this.description = description;
			
			this.breakpointCondition = breakpointCondition;
			this.printer = printer;
			this.stopState = stopState;
		}

		@Override
		public String getVectorName() {
			// The device processor-break name, which checkSupportedVectors and the set and clear
			// methods pass to the device.
			return name;
		}

		@Override
		public String getName() {
			// Returns the command name such as "DATA_ABORT", not the device vector name.
			return commandName;
		}
		
		@Override
		public IMessage getDescription() {
			return description;
		}

		@Override
		public PropertyKey<Object> getBreakpointCondition() {
			return breakpointCondition;
		}

		@Override
		public ISignalPrinter getSignalPrinter() {
			return printer;
		}

		@Override
		public PropertyKey<Boolean> getInitialStopState() {
			// Returns the property key holding the stop setting, not the setting itself.
			return stopState;
		}
	}

	@Override
	public List<IBreakpointOption<?>> listCommandLineOptions() {
		// A read-only view, so options appended by a later capability check show through to
		// callers holding it.
		return Collections.unmodifiableList(commandLineOptions);
	}
}
