package com.belbelio.debug.dtsl.interfaces;

import javax.annotation.Nonnull;

/**
 * Interface to represent an address-space within a device. Device connections
 * provided by RDDI may specify more than one address space. 
 * 
 * Memory access decoders use the ID to access the appropriate address space.
 * 
 *
 */
public interface IAddressSpace 
{
	/**
	 * This is a short string used as a prefix for the device's ID. When looking
	 * at ITraceSource, ITraceCapture, IStreamingTraceCapture prefixes are used
	 * to indicate which device they represent. e.g. "APB", "CS", "ITM", "HTM", "MTB", etc. 
	 * 
	 * The prefix is appended to the device name to make a unique ID string.
	 * 
	 * @return
	 */
	public String getPrefix();
	
	/**
	 * @return the unique ID of this address space.
	 */
	public int getID();
	
	/**
	 * The minimum address value this address space can support.
	 * @return
	 */
	public long getMinimumAddress();

	/**
	 * The maximum address value this address space can support.
	 * @return
	 */
	public long getMaximumAddress();

	/**
	 * @return a string to describe this address space.
	 */
	public String getDescription();
	
	/**
	 * @return true if writes to this address space can be verified.
	 */
	public boolean isVerifiableOnWrite();
	
	/**
	 * @return true if hardware breakpoints can be set in this address space.
	 */
	public boolean getHardwareBreakpointAccess();
	
	/**
	 * @return true if software breakpoints can be set in this address space.
	 */
	public boolean getSoftwareBreakpointAccess();

	/**
	 * @return true if memory can be read from this address space while the device
	 * is running.
	 */
	public boolean getCanReadWhileExecuting();

	/**
	 * @return true if memory can be written to this address space while the device
	 * is running.
	 */
	public boolean getCanWriteWhileExecuting();
	
	/**
	 * @return the number of bits in an address in this address space
	 */
	public int getAddressWidth();
	
	/**
	 * Callers may use the result without a null check, so implementations must return an object.
	 * The annotation is only read by tools and is not enforced at run time.
	 */
	@Nonnull
	public IMemoryParametersInfo getAdditionalParameters();
}
