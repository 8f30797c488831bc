package com.belbelio.debug.dtsl;

/**
 * A memory address space.
 */
public interface IAddressSpace
{
	/**
	 * A prefix string representing the address space.
	 */
	String getPrefix();
	
	/**
	 * Get the ID of the address space.
	 * @return id
	 */
	int getID();
	
	/**
	 * Get minimum address.
	 * Absolute minimum working address in this address space.
	 * @return The address.
	 */
	public long getMinimumAddress();
	/**
	 * Get maximum address.
	 * Absolute maximum working address in this address space.
	 * @return The address.
	 */
	public long getMaximumAddress();
	
	/**
	 * Get a user description of the address space.
	 * @return The description.
	 */
	public String getDescription();
	
	/**
	 * To control verification during writes.
	 * @return True if the space is verifiable.
	 */
	public boolean isVerifiableOnWrite();
	/**
	 * Access is possible with hardware breakpoints.
	 * @return True if the hardware breakpoints can be used in this space.
	 */
	public boolean getHardwareBreakpointAccess();

	/**
	 * Access by software breakpoints is supported.
	 * @return True if software breakpoints can be used in this space.
	 */
	public boolean getSoftwareBreakpointAccess();

	/**
	 * Read access while running is possible in this space.
	 * @return True if this space can be read while the processor is running.
	 */
	public boolean getCanReadWhileExecuting();

	/**
	 * Write access while running is possible in this space.
	 * @return True if this space can be written while the processor is running.
	 */
	public boolean getCanWriteWhileExecuting();

	/**
	 * The number of address bits. A value of zero means to use the default word width.
	 * @return The number of address bits.
	 */
	public int getAddressWidth();
}
