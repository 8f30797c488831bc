package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;

/**
 * Represents the architecture of an ARM 64 bit (v8) GdbServer device.
 * 
 */
public class ArchitectureARM64GdbServer extends ArchitectureARMv8
{

	/**
	 * Represents the GdbServer device that this architecture associates with
	 * 
	 */
	public ArchitectureARM64GdbServer()
	{
		// Overriding isCompatibleWith only affects calls made on this object.
		// getCompatibleArchitecture still asks each standard architecture whether it accepts this
		// one.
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
	 * @see com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv8#toString()
	 */
	@Override
	public String toString()
	{
		return "GDBServer64";
	}

}
