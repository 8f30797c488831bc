package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.addresses.AddressFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;

/**
 * The AddressFactory for the DummyConnection. This factory implements ARM address spaces.
 */
public class DummyAddressFactory extends AddressFactory {

	/**
	 * Constructs a new address factory.
	 * @param connection The parent IConnection for the address factory.
	 */
	public DummyAddressFactory(IConnection connection) {
		super(connection);
		
		// All six adds share one try, so a DebugException from any add skips the address spaces
		// after it, and the factory keeps only those added before the failure.
		try {
			addAddressSpace(ARMAddressSpaces.VIRTUAL);
			addAddressSpace(ARMAddressSpaces.PHYSICAL);
			addAddressSpace(ARMAddressSpaces.SECURE);
			addAddressSpace(ARMAddressSpaces.NORMAL);
			addAddressSpace(ARMAddressSpaces.SECURE_PHYSICAL);
			addAddressSpace(ARMAddressSpaces.NORMAL_PHYSICAL);			
		} catch (DebugException e) {
			/* Failures to add an address space are ignored. */
		}
	}	
}
