package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.targetaccess.device.IRegisterAccess;
import com.belbelio.debug.targetaccess.device.RegisterBase;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Returns the currently active address space.<br>
 * <br>
 * TrustZone changes this: the CPU mode in the CPSR and the NS bit in the SCR
 * select the address space and vector table.
 */
public class TrustZoneExecutionContextStateInspector extends BasicExecutionContextStateInspector {

	/** The accessor of the CPSR long. May be null */
	private RegisterBase m_regCPSR;

	/** The accessor of the SCR long. May be null */
	private RegisterBase m_regSCR;

	/* The current mode mask */
	static final long CPSR_MODE_MASK = 0x1F;
	/* The monitor mode */
	static final long CPSR_MODE_MON = 0x16;
	/* The hyp mode */
	static final long CPSR_MODE_HYP = 0x1A;
	/* The NS bit within the SCR */
	static final long SCR_NS_BIT = 0x01;

	/* (non-Javadoc)
	 * @see com.belbelio.debug.targetaccess.targetabstraction.BasicExecutionContextStateInspector#getStateRegisters(com.belbelio.debug.targetaccess.device.IRegisterAccess)
	 */
	@Override
	protected Collection<RegisterBase> getStateRegisters(final IRegisterAccess registerAccess) throws DebugException {
		// The base registers come first, then CPSR and SCR are appended.
		Collection<RegisterBase> onstopRegs = new ArrayList<>();
		onstopRegs.addAll(super.getStateRegisters(registerAccess));

		/* If we haven't already translated the register names to registers */
		if (m_regCPSR == null) {
			// Resolved once and cached. This method must run before getCurrentCoreState, which
			// dereferences both cached registers.
			m_regCPSR = registerAccess.getRegister(ARMRegisterNames.CPSR.getName());
		}

		if (m_regSCR == null) {
			// The SCR is known under different names depending on the connection;
			// use the first one that is found
			String[] scrNames = { "CP15_SECURE_CONFIGURATION", "CP15_SCR", "SCR" };

			// Lookup order matters: the first name that resolves wins. A name whose lookup throws
			// DebugException just moves on to the next.
			DebugException lastError = null;
			for (String name : scrNames) {
				try {
					m_regSCR = registerAccess.getRegister(name);
					break;
				} catch (DebugException e) {
					lastError = e;
				}
			}
			if (m_regSCR == null && lastError != null) {
				throw lastError;
			}
		}

		onstopRegs.add(m_regCPSR);
		onstopRegs.add(m_regSCR);

		return onstopRegs;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belbelio.debug.targetaccess.targetabstraction.
	 * BasicExecutionContextStateInspector#getCurrentCoreState
	 * (com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext,
	 * com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory)
	 */
	@Override
	public CoreState getCurrentCoreState(IExecutionContext execContext, IAddressFactory addressFactory) throws DebugException {

		CoreState state = new CoreState();
		IAddressSpace addressSpace;

		long cpsr = m_regCPSR.getValueAsLong(execContext);
		long scr;
		try {
			scr = m_regSCR.getValueAsLong(execContext);
		} catch (DebugException e) {
			Throwable cause = e.getCause();
			// Only a NativeException cause with this RDDI error code is tolerated; every other
			// failure is rethrown.
			if (cause instanceof NativeException && ((NativeException) cause).getRDDIErrorCode() == 70) {
				/* Access to the SCR was denied, so assume we are NOT secure */
				if(m_log.isDebugEnabled()) {
					m_log.debug("Access denied to SCR: assuming Non-secure");
				}
				// With the NS bit forced, the checks below take the Non-secure branches unless the
				// CPU is in Monitor mode.
				scr = SCR_NS_BIT;
			} else {
				throw e;
			}
		}

		/* If the CPU is in Monitor mode */
		if ((cpsr & CPSR_MODE_MASK) == CPSR_MODE_MON) {
			/* We are in Secure space */
			addressSpace = ARMAddressSpaces.SECURE;
			/* We are in monitor mode */
			state.vectorTable = VectorTable.MONITOR;
		}
		else
		/*
		 * If it doesn't have the NS bit set in the SCR we must also be in Secure space
		 */
		if ((scr & SCR_NS_BIT) == 0) {
			/* We are in Secure space */
			addressSpace = ARMAddressSpaces.SECURE;
			/* We are in normal mode */
			state.vectorTable = VectorTable.NORMAL;
		}
		/* We are in non-secure mode */
		else {
			/* If we are in Hypervisor mode */
			if ((cpsr & CPSR_MODE_MASK) == CPSR_MODE_HYP) {
				/* We are in HYP space */
				addressSpace = ARMAddressSpaces.HYPERVISOR;
				/* We in HYP mode */
				state.vectorTable = VectorTable.HYPERVISOR;
			}
			/* We are in regular space */
			else {
				// Example: CPSR 0x1D3 masked with 0x1F is 0x13, neither Monitor (0x16) nor Hyp
				// (0x1A). With NS set, the PC goes into NORMAL with the NON_SECURE vector table.
				// Monitor mode is tested first because it is Secure whatever the NS bit says.
				addressSpace = ARMAddressSpaces.NORMAL;
				/* We in non secure mode */
				state.vectorTable = VectorTable.NON_SECURE;
			}
		}

		// Assume appropriate virtual for the address space
		state.addr = addressFactory.createAddress(addressSpace, getCurrentPC(execContext));

		return state;
	}

}
