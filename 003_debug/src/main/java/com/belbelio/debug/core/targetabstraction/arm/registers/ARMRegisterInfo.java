package com.belbelio.debug.core.targetabstraction.arm.registers;

import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Platform;

/**
 * Class to encapsulate the key information required to fully describe a register
 * 
 */
public class ARMRegisterInfo
{

	private final int	size;

	private final int	registerId;

	private final String name;

	/**
	 * Create a {@link ARMRegisterInfo} object
	 * 
	 * @param name the name of the register
	 * @param registerId the id to read this register by
	 * @param size the size of the register
	 */
	public ARMRegisterInfo(String name, int registerId, int size)
	{
		this.name = name;
		this.registerId = registerId;
		this.size = size;
	}

	/**
	 * Returns the size of the register (in bits)
	 * 
	 * @return the size
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * Returns the register ID
	 * 
	 * @return the register ID
	 */
	public int getRegisterId()
	{
		return registerId;
	}

	/**
	 * Returns the register name
	 * 
	 * @return the register name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof ARMRegisterInfo))
		{
			return false;
		}
		ARMRegisterInfo armRegObj = (ARMRegisterInfo) obj;
		// Equality uses the ID and the name, ignoring case. Size is not compared, so entries that
		// differ only in size are equal.
		if (armRegObj.getRegisterId() == registerId && armRegObj.getName().equalsIgnoreCase(getName()))
		{
			return true;
		}
		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// The name is upper-cased so that names differing only in case hash alike, in line with
		// equalsIgnoreCase in equals.
		return Integer.valueOf(registerId).hashCode() ^ (32 * name.toUpperCase().hashCode());
	}

	/**
	 * Returns a String describing the contents of the object
	 */
	@Override
	public String toString()
	{
		// Ends with the platform line separator, so concatenated entries print one per line.
		return name + " : " + size + " : " + HexNumberHelper.toHexString(registerId) + Platform.LS;
	}

}
