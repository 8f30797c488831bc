package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ExceptionLevel;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.targetaccess.device.IRegisterAccess;
import com.belbelio.debug.targetaccess.device.RegisterBase;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Common code for ARMv8 inspectors.
 */
public abstract class V8BaseExecutionContextStateInspector extends AbstractExecutionContextStateInspector {

	/** The PC */
	protected RegisterBase m_regPC;


	/**
	 * The CPSR
	 */
	protected RegisterBase m_regCPSR;

	/** The Current Monitor mode */
	protected static final long CPSR_MODE_MONITOR = 0x06;

	/** The current hypervisor mode */
	protected static final long CPSR_MODE_HYP = 0x0A;

	/** Set in the CPSR when executing in AArch32 */
	private static final long CPSR_MODE_32BIT = 0x10L;

	/** The mode bits of the CPSR */
	private static final long CPSR_MODE_MASK = 0x0FL;

   	/**
   	 * These names are returned as CoreState.registerFilter by getRegisterFilter.
   	 */
   	private static final String AARCH32_REGISTER_SET = "AARCH32";

   	private static final String AARCH64_REGISTER_SET = "AARCH64";

	/* (non-Javadoc)
	 * @see com.belbelio.debug.targetaccess.targetabstraction.IExecutionContextStateInspector#getCurrentCoreState(com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory)
	 */
	@Override
	public CoreState getCurrentCoreState(IExecutionContext execContext, IAddressFactory addressFactory) throws DebugException {
		// addr and registerFilter are set only when addressFactory is non-null. The vector table
		// is always NORMAL.
		CoreState state = new CoreState();

		// The stop PC
		if(addressFactory != null) {
			IAddressSpace space = computeAddressSpace(execContext);
			long pcVal = m_regPC.getValueAsLong(execContext);
			state.addr = addressFactory.createAddress(space, pcVal);

			//we also return the current register filter here
          	state.registerFilter = getRegisterFilter(execContext);
		}

		// assume vector table is in normal/normal mode
		state.vectorTable = VectorTable.NORMAL;

		return state;
	}

	/**
     * Computes the appropriate register filter for an execution context.
     *
     * @param execContext the execution context to find the register filter for
     * @return the register filter for aarch32 if the encoding is aarch32, or the register filter for aarch64 if the encoding is aarch64
     * @throws RegisterException @throws DebugException
     */
    private String getRegisterFilter(IExecutionContext execContext) throws RegisterException, DebugException {

       	// Bit 4 of the CPSR (0x10) is clear in AArch64. Example: 0x3C5 & 0x10 = 0 gives AARCH64,
       	// while 0x1D3 & 0x10 = 0x10 gives AARCH32.
       	long val = m_regCPSR.getValueAsLong(execContext);

       	if ((val & CPSR_MODE_32BIT) == 0) {
       		return AARCH64_REGISTER_SET;
       	} else {
       		return AARCH32_REGISTER_SET;
       	}
    }


	/**
	 * @param execContext the execution context for the core being inspected.
	 * @return the current core running mode as an address space which is appropriate to the exception level and bit width of the execution context
	 * @throws DebugException if the exception level cannot be identified or if there is an error accessing registers
	 */
	private IAddressSpace computeAddressSpace(IExecutionContext execContext) throws DebugException {

		long cpsrVal = m_regCPSR.getValueAsLong(execContext);

		boolean in64BitMode = (cpsrVal & CPSR_MODE_32BIT) == 0;

		// Security is decided by the subclass before branching on width and is used in both
		// branches.
		boolean secureMode = inSecureMode(in64BitMode,cpsrVal, execContext);

		if (in64BitMode) {
			//use the EL number to work out the correct address space
			ExceptionLevel el = ExceptionLevel.getCurrentExceptionLevel(cpsrVal);

			// EL3 and EL2 map to one space each, whatever the security state. EL0 and EL1 share an
			// EL1 space split by secureMode. Any other level throws, reporting the low four mode
			// bits.
			switch (el) {

				case EL3:
					return ARMAddressSpaces.EL3_64;
				case EL2:
					return ARMAddressSpaces.EL2_64;

				case EL0:
				case EL1:
					if (secureMode) {
						return ARMAddressSpaces.EL1_SECURE64;
					}else{
						return ARMAddressSpaces.EL1_NORMAL64;
					}
				default:
					throw new DebugException(Messages.UNKNOWN_CPU_MODE.format((cpsrVal & CPSR_MODE_MASK)));
			}

		//we are in AArch32 mode
		} else {

			boolean inHyperVisorMode = inHypervisorMode(cpsrVal);

			// Secure is tested first, so the hyp mode bits only matter when not Secure. Example:
			// CPSR 0x1DA has bit 4 set and 0x1DA & 0x0F = 0x0A, giving HYPERVISOR.
			if (secureMode) {
				return ARMAddressSpaces.SECURE;
			} else {
				if(inHyperVisorMode) {
					return ARMAddressSpaces.HYPERVISOR;
				} else {
					return ARMAddressSpaces.NORMAL;
				}
			}
		}
	}

	/**
	 * @param cpsrVal the cpsr value as a long
	 * @return true if the mode bits select hypervisor mode
	 */
	private boolean inHypervisorMode(long cpsrVal) {


		//the mode bits match the hypervisor mode
		if ((cpsrVal&CPSR_MODE_MASK) == CPSR_MODE_HYP) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @return true if we are in secure mode.
	 * @throws DebugException if there is an error reading the CPSR register or SCR register
	 */
	protected abstract boolean inSecureMode(boolean in64BitMode, long cpsrVal, final IExecutionContext execContext) throws DebugException;

	/**
	 * Must run before getCurrentCoreState, which dereferences m_regPC and m_regCPSR. Both are
	 * looked up again on every call, and a failed lookup's DebugException propagates.
	 */
	@Override
	protected Collection<RegisterBase> getStateRegisters(final IRegisterAccess registerAccess) throws DebugException {
		m_regPC = registerAccess.getRegister(ObanRegisterNames.PC.getName());
		/* We need the CPSR register */
		m_regCPSR = registerAccess.getRegister(ObanRegisterNames.CPSR.getName());

		Collection<RegisterBase> stateRegs = new ArrayList<>();
		stateRegs.add(m_regPC);
		stateRegs.add(m_regCPSR);
		return stateRegs;
	}
}
