/*
 * Provides a dummy target connection for the 64-bit ARMv8 architecture, addressed through the ARM
 * 64-bit and 32-bit virtual address spaces. The register provider field stays null until connect()
 * runs, so getRegisterProvider is only useful after connecting. connect() builds a
 * DummyV8RegisterProvider for the given connection, registers a generator of
 * ObanAndARMTargetAbstraction under the architecture, and then hands off to the superclass.
 */
package com.belbelio.debug.core.targetabstraction.oban.dummy;

import com.belbelio.debug.core.engine.connection.dummy.DummyTargetConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstractionGenerator;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.targetabstraction.oban.ObanAndARMTargetAbstraction;
import com.belbelio.debug.core.targetabstraction.oban.ObanArchitectures;

/**
 * A dummy OBAN connection which uses the ARM virtual address spaces (64- and 32-bit) together with the dummy ARMv8 registers.
 */
public class DummyObanAndARMTargetConnection extends DummyTargetConnection {
	/**
	 * Built in connect() for the connection passed there; null before that.
	 */
	private IRegisterProvider registerProvider;

	@Override
	protected IAddressSpace getAddressSpace(IAddressFactory addressFactory) {
		// The space returned here is one of the two registered by addAddressSpaces below.
		return ARMAddressSpaces.VIRTUAL64;
	}

	@Override
	protected void addAddressSpaces(IAddressFactory addressFactory) throws DebugException {
		addressFactory.addAddressSpace(ARMAddressSpaces.VIRTUAL64);
		// The 32-bit virtual space is registered as well, so both widths are known to the factory.
		addressFactory.addAddressSpace(ARMAddressSpaces.VIRTUAL);
	}

	@Override
	public IRegisterProvider getRegisterProvider() {
		return registerProvider;
	}

	@Override
	public IArchitecture getArchitecture() throws DebugException {
		return ObanArchitectures.ARM_V8_64;
	}

	@Override
	public void connect(ConnectionProperties properties, IConnection connection) throws DebugException, TargetException {
		// Assigned before super.connect, so the provider is already set when that call runs.
		registerProvider = new DummyV8RegisterProvider(connection);

		// The generator builds a new abstraction on each call, using the connection it is handed
		// rather than the outer one.
		connection.registerTargetAbstraction(getArchitecture(), new ITargetAbstractionGenerator() {
			@Override
			public ITargetAbstraction getTargetAbstraction(IConnection connection) throws DebugException {
				return new ObanAndARMTargetAbstraction(connection);
			}
		});

		// Called last, once the provider and the abstraction generator are both in place.
		super.connect(properties, connection);
	}
}
