package com.belbelio.debug.targetaccess.targetabstraction;

import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for trustzone-enabled ARM targets.<br>
 * <br>
 * Optionally this supports virtualization.
 */
class TrustZoneTargetAbstraction extends BasicTargetAbstraction {
	/**
	 * Stays the default unless setDebugPrivilegeChecker replaces it; the RVI factory path installs
	 * a DSCR checker.
	 */
	private IDebugPrivilegeChecker debugPrivilegeChecker = new DefaultDebugPrivilegeChecker();

	/**
	 * Constructor
	 * @param architecture The architecture of the ice this relates to
	 */
	TrustZoneTargetAbstraction(IArchitecture architecture) {
		super(architecture);
	}

	/* (non-Javadoc)
	 * @see com.belbelio.debug.targetaccess.targetabstraction.BasicTargetAbstraction#getAddressSpaces()
	 */
	@Override
	public List<IAddressSpace> getAddressSpaces() {
		List<IAddressSpace> addressSpaces = new ArrayList<>();

		// Privilege is queried on every call, so the list can change between calls. Without it
		// only VIRTUAL, plus PHYSICAL, is offered. With it the Secure and Normal spaces are
		// offered instead.
		if(!haveSecureDebugPrivilige()) {
			// Cannot access the secure address spaces
			addressSpaces.add(ARMAddressSpaces.VIRTUAL);
			if(hasPhysicalMemAccess) {
				addressSpaces.add(ARMAddressSpaces.PHYSICAL);
			}
		} else {
			addressSpaces.add(ARMAddressSpaces.SECURE);
			addressSpaces.add(ARMAddressSpaces.NORMAL);

			if(hasPhysicalMemAccess) {
				addressSpaces.add(ARMAddressSpaces.SECURE_PHYSICAL);
				addressSpaces.add(ARMAddressSpaces.NORMAL_PHYSICAL);
			}
		}
		return addressSpaces;
	}

	/**
	 *
	 * @return true as this is for an architecture that has support for TrustZone
	 */
	@Override
	public boolean hasTrustZone() {
		return true;
	}

	@Override
	public boolean haveSecureDebugPrivilige() {
		// The result is not cached; each call asks the checker with the current register access
		// and execution context support.
		return debugPrivilegeChecker.isSecureDebugEnabled(regAccess, execContextSupport);
	}

	void setDebugPrivilegeChecker(IDebugPrivilegeChecker debugPrivilegeChecker){
		this.debugPrivilegeChecker = debugPrivilegeChecker;
	}

	@Override
	public IExecutionContextStateInspector getExecutionContextStateInspector() {
		// Privilege is re-checked on each call, so the inspector type follows the privilege at
		// call time.
		if(haveSecureDebugPrivilige()) {
			// A new inspector is created on each call
			return new TrustZoneExecutionContextStateInspector();
		}

		// Secure debug privilege is not enabled, so assume non secure mode.
		return new TrustZoneNSOnlyExecutionContextStateInspector();
	}



}
