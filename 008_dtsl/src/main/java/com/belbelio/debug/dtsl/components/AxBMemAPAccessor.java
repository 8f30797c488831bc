package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.interfaces.IDevice;

/**
 * Memory accessor that uses fixed AXI protection bits as the access rule.
 *
 */
public class AxBMemAPAccessor extends DeviceMemoryAccessor
{
	/**
	 * The three-argument constructor leaves this at 0, so every access then uses rule 0.
	 */
	private int protBits;

	/**
	 * Construct a new accessor
	 * 
	 * @param prefix address space prefix
	 * @param debugAccess device to access memory through
	 * @param description description of the address space
	 */
	public AxBMemAPAccessor(String prefix, MEMAP debugAccess, String description)
	{
		super(prefix, debugAccess, description);
	}
	
	/**
	 * Construct a new accessor
	 * 
	 * @param prefix address space prefix
	 * @param debugAccess device to access memory through
	 * @param description description of the address space
	 * @param protBits modify ARPROT / AWPROT AXI bits
	 */
	public AxBMemAPAccessor(String prefix, IDevice debugAccess, String description, int protBits)
	{
		super(prefix, debugAccess, description);
		this.protBits = protBits;
	}
	
	/**
	 * The caller's rule is ignored, so memory and register callers cannot change the protection
	 * bits per access.
	 */
	@Override
	public int makeRule(int rule)
	{
		// the given rule is replaced by the configured protection bits
		return protBits;
	}	
}
