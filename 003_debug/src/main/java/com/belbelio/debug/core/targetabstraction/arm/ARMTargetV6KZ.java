package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventHandler;
import com.belbelio.debug.core.interfaces.events.RegisterWriteEvent;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.core.targetabstraction.arm.registers.CP15RegisterNames;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * ARM target abstraction class for ARMv6KZ architecture.
 *
 *
 */
public class ARMTargetV6KZ extends ARMTargetV6
{
	/**
	 * Bit 0 of the secure configuration register. Clear means secure state and set means
	 * non-secure state.
	 */
	private final static long CP15_SECURE_CONFIGURATION_NS_BIT = 0x1;
	
	/**
	 * Bit 18 (1 << 18 = 0x40000) of the DSCR. Clear means the core is executing in secure state.
	 */
	private final static long CP14_DSCR_NS_BIT = 0x40000;
	
	/**
	 * CPSR mode field values. They are compared against the low five bits (cpsr & 0x1f).
	 */
	private final static long CPSR_MODE_SVC = 0x13L;
	private final static long CPSR_MODE_MONITOR = 0x16L;
	private final static long CPSR_MODE_HYPERVISOR = 0x1aL;
	
	/* Map[ExecutionContext, SecureConfigurationRegisterValue/Exception] */
	private final Map<IExecutionContext, Long> cp15SecureConfigurationRegisterValue = new HashMap<IExecutionContext, Long>();
	
	private final Map<IExecutionContext, Long> cp14DebugStatusControlRegisterValue = new HashMap<IExecutionContext, Long>();
	
	/**
	 * A failed read is kept per context and rethrown until the next flush. This avoids repeated
	 * target accesses that would fail again.
	 */
	private final Map<IExecutionContext, RegisterException> cp15SecureConfigurationRegisterException = new HashMap<IExecutionContext, RegisterException>();

	private final Map<IExecutionContext, RegisterException> cp14DebugStatusControlRegisterException = new HashMap<IExecutionContext, RegisterException>();
	
	/* Map for CP15 secure configuration register */
	private final Map<List<RegisterSetKey>, IRegister> cp15SecureConfigurationRegisters = new HashMap<List<RegisterSetKey>, IRegister>();
	
	/* Map for CP14 debug status and control register */
	private final Map<List<RegisterSetKey>, IRegister> cp14DscrRegisters = new HashMap<List<RegisterSetKey>, IRegister>();

	/* Do we use secure address because of TrustZone ? */
	private boolean usingTrustZoneAddress = true;
	
	/* Do we use hypervisor address because of Virtualization ? */
	private boolean usingHypervisorAddress = true;
	
	
	/**
	 * Constructor.
	 * 
	 * @param targetAbstraction The target abstraction to be extended.
	 * @param arch The architecture
	 * @throws DebugException
	 */
	protected ARMTargetV6KZ(ARMTargetAbstraction targetAbstraction, IARMArchitecture arch) throws DebugException  {
		super(targetAbstraction, arch);
		
		/* Register event handlers to handle reset event */
		eventManager(targetAbstraction).addEventHandler(ResetEvent.class, new IEventHandler<ResetEvent>() {
				// Returning suppressEvent unchanged leaves the suppression decision to the caller.
				public boolean handleEvent(ResetEvent event, boolean suppressEvent)	throws DebugException {
					/* Flush the cache always on target reset */
					flushCachedValues();
					
					/* Did not suppress the event */
					return suppressEvent; 			
			}
		});
		
		/* Register event handlers to handle write notification event */
		eventManager(targetAbstraction).addEventHandler(RegisterWriteEvent.class, new IEventHandler<RegisterWriteEvent>() {
				// Any register write can change the CPSR, SCR or DSCR, so the cached values and
				// failures are dropped.
				public boolean handleEvent(RegisterWriteEvent event, boolean suppressEvent)	throws DebugException {
					/* Flush the cache always when register gets written */
					flushCachedValues();
					
					/* Did not suppress the event */
					return suppressEvent; 			
			}
		});
		
		/* Register event handlers to handle execution state change event */
		eventManager(targetAbstraction).addEventHandler(ExecutionStateChangedEvent.class, new IEventHandler<ExecutionStateChangedEvent>() {
				// Values read before an execution state change may no longer hold.
				public boolean handleEvent(ExecutionStateChangedEvent event, boolean suppressEvent)	throws DebugException {
					/* Flush the cache when state changes */
					flushCachedValues();
					
					/* Did not suppress the event */
					return suppressEvent; 
			}
		});
		
		// The connection's address spaces replace the field defaults. Without a SECURE space, the
		// get and set methods defer to the base class.
		Set<IAddressSpace> addressSpaces = targetAbstraction.getConnection().getAddressFactory().getAddressSpaces();
		usingTrustZoneAddress = addressSpaces.contains(ARMAddressSpaces.SECURE);
		usingHypervisorAddress = addressSpaces.contains(ARMAddressSpaces.HYPERVISOR);
	}
	
	
	/**
	 * @param targetAbstraction the target abstraction
	 * @throws DebugException
	 */
	public ARMTargetV6KZ(ARMTargetAbstraction targetAbstraction) throws DebugException {
		this(targetAbstraction, ARMArchitectures.ARM_V6KZ);
	}


	@Override
	public void flushCachedValues()
	{
		// Value and failure caches are cleared together so that a stale failure cannot hide a
		// fresh read.
		super.flushCachedValues();
		cp15SecureConfigurationRegisterValue.clear();
		cp14DebugStatusControlRegisterValue.clear();
		cp15SecureConfigurationRegisterException.clear();
		cp14DebugStatusControlRegisterException.clear();
	}
	
	
	/**
	 * The address space is decided by these checks in order: the CPSR mode (monitor gives secure,
	 * hyp gives hypervisor), then the DSCR NS bit, then the SCR NS bit, then NORMAL. Each later
	 * check runs only while result is still null.
	 */
	@Override
	public IAddressSpace getAddressSpace(IExecutionContext execContext) throws DebugException {
		
		/* Without TrustZone address spaces, defer to the base class */
		if (!usingTrustZoneAddress){
			return super.getAddressSpace(execContext);
		}
				
		IAddressSpace result = null;
		
		// This stays 0 if the CPSR read fails. Mode 0 matches neither MONITOR nor HYPERVISOR, so
		// the later hypervisor checks also fail.
		long cpsrValue = 0;
		
		/* Check if we are in secure monitor mode */
		try {
			/* Read the cpsr value */
			cpsrValue = readCpsrValue(execContext);
			
			// Example: CPSR 0x600001D6 & 0x1f = 0x16, which is monitor mode.
			if ((cpsrValue & 0x1fL) == CPSR_MODE_MONITOR)
				/* We know we are in secure mode then */
				result = ARMAddressSpaces.SECURE;
			else if (usingHypervisorAddress && (cpsrValue & 0x1fL) == CPSR_MODE_HYPERVISOR) {
				result = ARMAddressSpaces.HYPERVISOR;	
			}
			
		} catch (RegisterNotFoundException e) {
			/* The register was not found */
		} catch (RegisterException e) {
			/* The register was not successfully read (may not be present) */
			if (getConnection().isRunning(execContext)) {
				/* Assume non-secure (as running) */
				result = ARMAddressSpaces.NORMAL;
			}
		}
		
		
		IRegisterTable registerTable = getConnection().getRegisterTable();
		
		/* Check if the CP14 NS bit is set */
		if (result==null){
			try {
				/* Read the DSCR register */
				IRegister register = getCP14DebugStatusControlRegister(registerTable,execContext);
				// A null register means no DSCR was found for this register set. Result stays null
				// and the SCR is tried next.
				if (register != null) {
					long value = readCp14DsrcValue(execContext);
					/* If the NS bit is not set then we are executing in secure address space */
					if ((value & CP14_DSCR_NS_BIT) == 0) {
						result = ARMAddressSpaces.SECURE;
					}
					else if (usingHypervisorAddress && (cpsrValue & 0x1fL) == CPSR_MODE_HYPERVISOR) {
						// NS is set but the CPSR is in hyp mode.
						result = ARMAddressSpaces.HYPERVISOR;
					}
					else {
						/* The CP14 NS bit is set meaning we are in non secure address space */
						result = ARMAddressSpaces.NORMAL;
					}
				}
			} catch (RegisterNotFoundException e) {
				/* The register was not found */
			} catch (RegisterException e) {
				/* The register was not successfully read (may not be present) */
				if (getConnection().isRunning(execContext)) {
					/* Assume non-secure (as running) */
					result = ARMAddressSpaces.NORMAL;
				}
			}
		}
	
		/* Check the CP15 NS bit */
		if (result==null) {
			try {
				
				/* Read the secure configuration register */
				IRegister register = getCP15SecureConfigurationRegister(registerTable, execContext);
				if (register != null) {
					long value = readCp15SrcValue(execContext);
					/* If the bit is set then it means that the SVC mode is running in non-secure state */
					if ((value & CP15_SECURE_CONFIGURATION_NS_BIT) == 0){
						/* The NS bit is not set so we are in secure state */
						result = ARMAddressSpaces.SECURE;
					}
					else if (usingHypervisorAddress && (cpsrValue & 0x1fL) == CPSR_MODE_HYPERVISOR) {
						result = ARMAddressSpaces.HYPERVISOR;	
					}
					else {
						/* The NS bit is set so we are in non secure address space */
						result = ARMAddressSpaces.NORMAL;
					}
				}
				
			} catch (RegisterNotFoundException e) {
				
				/* The CP15 secure configuration register is not available, assume secure */
				result = ARMAddressSpaces.SECURE;
			
			} catch (RegisterException e) {
				
				/* The register was not successfully read (may not be present) */
				if (usingHypervisorAddress && (cpsrValue & 0x1fL) == CPSR_MODE_HYPERVISOR) {
					result = ARMAddressSpaces.HYPERVISOR;	
				}
				else {
					// Unlike the earlier checks, a failed SCR read falls back to NORMAL whether or
					// not the context is running.
					result = ARMAddressSpaces.NORMAL;	/* Assume non-secure */
				}
			}
		}
		
		if (result == null) {
			result = ARMAddressSpaces.NORMAL;	/* Safe default */
		}
		
		return result;
	}


	@Override
	public void setAddressSpace(IExecutionContext execContext, IAddressSpace addressSpace) throws FeatureNotSupportedException, DebugException 
	{
		// The defaults describe NORMAL. SECURE clears isNormal, and HYPERVISOR sets isHypervisor
		// while keeping isNormal, because hyp is non-secure.
		boolean isNormal = true;
		boolean isHypervisor = false;
		/* Always flush cached values */
		flushCachedValues();
		if (!usingTrustZoneAddress){
			super.setAddressSpace(execContext,addressSpace);	
			return;
		}
		
		if (addressSpace.equals(ARMAddressSpaces.SECURE) || addressSpace.equals(ARMAddressSpaces.SECURE_PHYSICAL)) {
			isNormal = false;
		}
		else if (addressSpace.equals(ARMAddressSpaces.NORMAL) || addressSpace.equals(ARMAddressSpaces.NORMAL_PHYSICAL)) {
			/* Already set */
		}
		else if (usingHypervisorAddress && addressSpace.equals(ARMAddressSpaces.HYPERVISOR)) {
			isHypervisor = true;
		}
		else if (addressSpace.equals(ARMAddressSpaces.VIRTUAL) || addressSpace.equals(ARMAddressSpaces.PHYSICAL)) {
			/* No-op */
			return;
		} else {
			/* Any unknown one is invalid */
			throw new DebugException(Messages.ADDRESS_SPACE_NOT_SUPPORTED.format(addressSpace.getAddressPrefix()));
		}
		
		
		IAddressSpace currentAddressSpace = targetAbstraction.getExecutionState().getExecutionAddressSpace(execContext);
	
		boolean currentlyNormal = false;
		boolean currentlyHypervisor = false;
		if (currentAddressSpace.equals(ARMAddressSpaces.NORMAL) || currentAddressSpace.equals(ARMAddressSpaces.NORMAL_PHYSICAL)) {
			currentlyNormal = true;
		}
		if (currentAddressSpace.equals(ARMAddressSpaces.HYPERVISOR)) {
			currentlyNormal = true; //Hypervisor is also normal from the TrustZone perspective
			currentlyHypervisor = true;
		}
		
		// The target is only written when the TrustZone state or the hypervisor state differs from
		// the requested one.
		if ((isNormal != currentlyNormal) ||(currentlyHypervisor != isHypervisor)) {
			/* Do the switch */
			IRegisterTable registerTable = getConnection().getRegisterTable();
			long orgCPSR = readCpsrValue(execContext);
			
			IRegister cpsr = getProcessorStatusRegister(execContext);
			
			if (isNormal != currentlyNormal) {
				/* Switch to MON mode */
				long value1 = (orgCPSR & ~0x1fL) | CPSR_MODE_MONITOR;
				cpsr.setValueAsLong(execContext, value1);	
				
				/* Set the CP15 NS bit */
				IRegister register = getCP15SecureConfigurationRegister(registerTable, execContext);
				if (register != null) {
					long value = readCp15SrcValue(execContext);
					
					boolean isCurrentlyNormal = ((value & CP15_SECURE_CONFIGURATION_NS_BIT) != 0);
					if (isNormal != isCurrentlyNormal) {
						if (isNormal) {
							/* Set the NS bit */
							value |= CP15_SECURE_CONFIGURATION_NS_BIT;
							
							/* Make sure we return to SVC mode rather than MON mode */
							if ((orgCPSR & 0x1fL) == CPSR_MODE_MONITOR) {
								// If the restored CPSR stayed in monitor mode, getAddressSpace
								// would report SECURE again despite NS being set.
								orgCPSR = (orgCPSR & ~0x1fL) | CPSR_MODE_SVC;
							}
							
						} else {
								/* Clear the NS bit */
								value &= ~CP15_SECURE_CONFIGURATION_NS_BIT;
						}
						register.setValueAsLong(execContext, value);
					}
				}
			}
			// The mode change is applied to the saved CPSR and takes effect in the final restore.
			// Leaving hypervisor goes to SVC, not to the original mode.
			if (isHypervisor != currentlyHypervisor) {
				if (isHypervisor) {
					/* Make sure we are in hypervisor mode for the CPSR */
						orgCPSR = (orgCPSR & ~0x1fL) | CPSR_MODE_HYPERVISOR;
				} else {
					/* Return to SVC mode */
					orgCPSR = (orgCPSR & ~0x1fL) | CPSR_MODE_SVC;
				}
			}
			/* Restore the CPSR to return to the old mode */
			cpsr.setValueAsLong(execContext, orgCPSR);
		}
	}


	/**
	 * Returns the CP15 secure configuration register.
	 * 
	 * @param registerTable  The register table.
	 * @param execContext The execution context
	 * @return The CP15 secure configuration register.
	 * @throws DebugException 
	 * @throws RegisterNotFoundException 
	 */
	private IRegister getCP15SecureConfigurationRegister(IRegisterTable registerTable, IExecutionContext execContext) throws DebugException, RegisterNotFoundException {
		
		/* Create the key to be used in the cache */
		IRegisterContext registerContext =  getConnection().getRegisterContext(execContext);
		// Register objects are cached per register set key list. Contexts with the same register
		// sets share one lookup.
		List<RegisterSetKey> keySet = registerContext.getRegisterSetKeys();
		
		/* Check if a register object has already been found */
		if (!cp15SecureConfigurationRegisters.containsKey(keySet)) {


			// Three names are tried in turn. If the last lookup fails, its exception reaches the
			// caller and nothing is cached for this key.
			try {
				/* Find the register. */
				cp15SecureConfigurationRegisters.put(keySet, registerContext.findRegister(CP15RegisterNames.CP15_SECURE_CONFIGURATION));
			} catch (RegisterException e) {
				try{
					/* Not found try Cortex core register name */
					cp15SecureConfigurationRegisters.put(keySet, registerContext.findRegister(CP15RegisterNames.SCR));
				} catch (RegisterException e1) {
					/* Backwards compatible register name */
					cp15SecureConfigurationRegisters.put(keySet, registerContext.findRegister(CP15RegisterNames.CP15_SCR));
				}
			}
		}
		
		return cp15SecureConfigurationRegisters.get(keySet);
	}
	
	/**
	 * Unlike the SCR lookup, a missing DSCR is not cached. The lookup is retried on every call and
	 * null is returned.
	 */
	private IRegister getCP14DebugStatusControlRegister(IRegisterTable registerTable, IExecutionContext execContext) throws DebugException, RegisterNotFoundException{

		/* Create the key to be used in the cache */
		IRegisterContext registerContext =  getConnection().getRegisterContext(execContext);
		List<RegisterSetKey> keySet = registerContext.getRegisterSetKeys();
		
		/* Check if a register object has already been found */
		if (!cp14DscrRegisters.containsKey(keySet)) {

			try{
				/* Find the register; it may not be present */
				cp14DscrRegisters.put(keySet, registerContext.findRegister(CP15RegisterNames.CP14_DSCR));
			} catch (RegisterException e1) {
			}
		}
		
		return cp14DscrRegisters.get(keySet);
		
	}


	/**
	 * Read the CP15 secure configuration register value.
	 * 
	 * @param execContext The current execution context
	 * @return The value
	 * @throws RegisterNotFoundException 
	 * @throws FeatureNotSupportedException 
	 * @throws DebugException 
	 */
	protected Long readCp15SrcValue(IExecutionContext execContext) throws RegisterNotFoundException, FeatureNotSupportedException, DebugException {
		// A cached failure is rethrown before the value cache is consulted. The put/remove pairs
		// keep a context in at most one of the two maps.
		RegisterException registerException = cp15SecureConfigurationRegisterException.get(execContext);
		if (registerException != null) {
			throw registerException;
		}
		
		Long value = cp15SecureConfigurationRegisterValue.get(execContext);
		if (value == null) {
			IRegisterTable registerTable = getConnection().getRegisterTable();
			try {
				/* Found it in the register table, so get the value */
				value = getCP15SecureConfigurationRegister(registerTable, execContext).getValueAsLong(execContext);
				cp15SecureConfigurationRegisterValue.put(execContext, value);
				cp15SecureConfigurationRegisterException.remove(execContext);
			} catch (RegisterException ex) {
				/* Cache the failure until the cached values are flushed */
				cp15SecureConfigurationRegisterException.put(execContext, ex);
				cp15SecureConfigurationRegisterValue.remove(execContext);
				throw ex;				
			}
		}
			
		return cp15SecureConfigurationRegisterValue.get(execContext);
		
	}
	
	
	/**
	 * Read the CP14 DSCR register value.
	 * 
	 * @param execContext The current execution context
	 * @return The value
	 * @throws RegisterNotFoundException 
	 * @throws FeatureNotSupportedException 
	 * @throws DebugException 
	 */
	protected Long readCp14DsrcValue(IExecutionContext execContext) throws RegisterNotFoundException, FeatureNotSupportedException, DebugException {
		// Same caching rules as readCp15SrcValue, applied to the DSCR.
		RegisterException registerException = cp14DebugStatusControlRegisterException.get(execContext);
		if (registerException != null) {
			throw registerException;
		}
		
		Long value = cp14DebugStatusControlRegisterValue.get(execContext);
		if (value == null) {
			IRegisterTable registerTable = getConnection().getRegisterTable();
			try {
				/* Found it in the register table, so get the value */
				value = getCP14DebugStatusControlRegister(registerTable, execContext).getValueAsLong(execContext);
				cp14DebugStatusControlRegisterValue.put(execContext, value);
				cp14DebugStatusControlRegisterException.remove(execContext);
			} catch (RegisterException ex) {
				/* Cache the failure until the cached values are flushed */
				cp14DebugStatusControlRegisterException.put(execContext, ex);
				cp14DebugStatusControlRegisterValue.remove(execContext);
				throw ex;				
			}
		}
			
		return value;

	}

	
}
