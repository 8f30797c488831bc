/*
 * Holds one resolved place of a breakpoint: its declared type, runtime address, source location,
 * enabled flag, instruction set and address details. Every field is final and assigned once in the
 * constructor. The getters return the values exactly as stored. Nothing is validated or defaulted,
 * so any field may be null if the caller passed null, and users of this class must be ready for
 * absent values.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.service.ISourceLocation;
import com.belbelio.debug.service.address.descriptions.IAddressInformation;

public class BreakpointLocation {

	/**
	 * Explicitly declared type of breakpoint
	 */
	private final BreakpointType type;
	
	/**
	 * Runtime address the breakpoint resolves to
	 */
	private final IAddress address;
	
	/**
	 * Source location
	 */
	private final ISourceLocation sourceLocation;
	
	/**
	 * Whether this location resolves to an enabled breakpoint
	 */
	private final boolean isEnabled;

	/**
	 * Instruction set
	 */
	private final IInstructionSet instructionSet;

	/**
	 * Information about the breakpoint address
	 */
	private final IAddressInformation addressInformation;

	/**
	 * Arguments are stored as given. The object fields are kept by reference, so later changes to
	 * those objects show through the getters.
	 */
	public BreakpointLocation(BreakpointType type, IAddress address,
			ISourceLocation sourceLocation, boolean isEnabled, IInstructionSet instructionSet, IAddressInformation addressInformation) {
		super();
		this.type = type;
		this.address = address;
		this.sourceLocation = sourceLocation;
		this.isEnabled = isEnabled;
		this.instructionSet = instructionSet;
		this.addressInformation = addressInformation;
	}

	public BreakpointType getType() {
		return type;
	}

	public IAddress getAddress() {
		return address;
	}
	
	public IAddressInformation getAddressInformation() {
		return addressInformation;
	}
	
	public ISourceLocation getSourceLocation() {
		return sourceLocation;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public IInstructionSet getInstructionSet() {
		return instructionSet;
	}
}
