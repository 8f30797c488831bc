package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;

/**
 * Represents the architecture of an ARM GdbServer device.
 * 
 */
public class ArchitectureARMGdbServer extends ArchitectureARMv7A
{

	/**
	 * Represents the GdbServer device that this architecture associates with
	 * 
	 */
	public ArchitectureARMGdbServer()
	{
		// This builds the same features and name as ArchitectureARMv7A, so the inherited equals
		// and hashCode treat it as equal to a plain ARMv7A instance.
		super();
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture#isCompatibleWith(com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture)
	 */
	@Override
	public boolean isCompatibleWith(IArchitecture other)
	{
		//We are compatible with everything as no information is available
		return true;
	}

	/**
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv7A#toString()
	 */
	@Override
	public String toString()
	{
		return "GDBServer";
	}

}
