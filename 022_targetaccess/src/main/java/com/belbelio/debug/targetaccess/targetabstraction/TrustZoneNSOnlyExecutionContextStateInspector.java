/*
 * Reports the core state as non-secure without reading CPSR or SCR: the stop PC goes in the
 * virtual address space and the vector table is always NON_SECURE. TrustZoneTargetAbstraction
 * returns this inspector when secure debug privilege is not enabled.
 */
package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/*
 * Returns the current space to be non-secure
 */
public class TrustZoneNSOnlyExecutionContextStateInspector extends BasicExecutionContextStateInspector {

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
		// A null addressFactory skips building the stop address and leaves addr unset; the vector
		// table is still set to non-secure.
		CoreState state = new CoreState();

		// The stop PC
		if (addressFactory != null) {
			// Assume virtual
			state.addr = addressFactory.createAddress(ARMAddressSpaces.VIRTUAL, getCurrentPC(execContext));
		}

		/* We are non secure mode */
		state.vectorTable = VectorTable.NON_SECURE;

		return state;
	}

}
