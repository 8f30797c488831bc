package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;

/**
 * Represents an unknown version of ARM.
 * 
 */
public class ArchitectureARMUnknown extends ArchitectureARMv7A
{

	/**
	 * The device has not been probed for the correct architecture
	 * information, so falls back to ARMv7-A.
	 * 
	 */
	public ArchitectureARMUnknown()
	{
		// It takes the ARMv7A features and name, so it compares equal to an ARMv7A instance even
		// though its toString and compatibility check differ.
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
		return "Unknown";
	}
}
