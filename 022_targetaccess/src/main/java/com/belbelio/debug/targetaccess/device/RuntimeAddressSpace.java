/*
 * Wraps a DTSL address space as a debugger address space, building routed memory addresses whose
 * class is chosen by the space's address width. The constructor copies the prefix with a trailing
 * colon and the width. It then derives the default memory properties and the minimum and maximum
 * addresses once, so the getters return cached values. Failures while deriving are swallowed,
 * which leaves the matching field null. Ordering, equality and hashing all work from the prefix.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.MutableMemoryTableProperties;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.targetaccess.device.addresses.RoutedMemoryAddress32;
import com.belbelio.debug.targetaccess.device.addresses.RoutedMemoryAddress40;
import com.belbelio.debug.targetaccess.device.addresses.RoutedMemoryAddress64;

import java.util.Collections;
import java.util.Set;

public class RuntimeAddressSpace implements IAddressSpace {

	private final String prefix;
	private final int bits;

	private IAddress maxAddress;
	private IAddress minAddress;
	
	private com.belbelio.debug.dtsl.interfaces.IAddressSpace dtslSpace;
	private MemoryTableProperties defaultMemoryProperties;

	/**
	 * dtslSpace must be assigned first because constructDefaultProperties and the bound lookups
	 * below read it.
	 */
	RuntimeAddressSpace(com.belbelio.debug.dtsl.interfaces.IAddressSpace dtslSpace) {
		
		this.dtslSpace = dtslSpace;
		
		// A DTSL prefix P becomes P: here, and this string is what equals, hashCode, compareTo and
		// toString use.
		prefix = dtslSpace.getPrefix() + ":";
		bits = dtslSpace.getAddressWidth();
		
		IAddress maxAdd = null;
		IAddress minAdd = null;
		
		try {
			this.defaultMemoryProperties = constructDefaultProperties();
		} catch (DebugException e){
		}
		
		// Widths other than 32, 40 or 64 make createAddress throw IllegalArgumentException, which
		// these DebugException handlers do not catch, so the constructor fails for such spaces.
		try{
			maxAdd = this.createAddress(dtslSpace.getMaximumAddress());
		} catch (DebugException e){
		}
		this.maxAddress = maxAdd;
		
		try{
			minAdd = this.createAddress(dtslSpace.getMinimumAddress());
		} catch (DebugException e){
		}
		this.minAddress = minAdd;
		
		
	}

	@Override
	public IAddress createAddress(long linearAddress) throws DebugException {
		// The width picks the address type; for example, a 40-bit space yields
		// RoutedMemoryAddress40. Each address keeps a reference to this space.
		switch(bits) {
		case 32:
			return new RoutedMemoryAddress32(linearAddress, this);
		case 40:
			return new RoutedMemoryAddress40(linearAddress, this);
		case 64:
			return new RoutedMemoryAddress64(linearAddress, this);
		
		default:
			throw new IllegalArgumentException("This can't happen as we check it in the constructor");
		}
	}
	
	@Override
	public IAddress createAddress(String addressString) throws DebugException {
		switch(bits) {
		case 32:
			return new RoutedMemoryAddress32(addressString, this);
		case 40:
			return new RoutedMemoryAddress40(addressString, this);
		case 64:
			return new RoutedMemoryAddress64(addressString, this);
			
		default:
			throw new IllegalArgumentException("This can't happen as we check it in the constructor");
		}
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

	/**
	 * Returns the space's reported minimum address, which need not be zero, or null if building it
	 * failed.
	 */
	@Override
	public IAddress getZeroAddress() {
		return this.minAddress;
	}

	@Override
	public IAddress getMaxAddress() {
		return this.maxAddress;
	}

	@Override
	public MemoryTableProperties defaultMemoryProperties () {
		return this.defaultMemoryProperties;
	}
	
	/**
	 * Starts from readable, writable and not cacheable, then copies each DTSL attribute in its own
	 * try block. One failing query therefore leaves only that property unset, and the rest are
	 * still filled in.
	 */
	public MemoryTableProperties constructDefaultProperties() throws DebugException {
        MutableMemoryTableProperties properties = new MutableMemoryTableProperties();
        properties.setReadAccess(true);
        properties.setWriteAccess(true);
        properties.setCacheable(false);
        
        try
        {
            properties.setDescription(dtslSpace.getDescription());
        }
        catch (DebugException e)
        {
        }
        try
        {
        	properties.setVerifyWrite(dtslSpace.isVerifiableOnWrite());
        }
        catch (DebugException e)
        {
        }        
        try
        {
            properties.setSoftwarebreakpointAccess(dtslSpace.getSoftwareBreakpointAccess());
        }
        catch (DebugException e)
        {
        }
        try
        {
            properties.setHardwarebreakpointAccess(dtslSpace.getHardwareBreakpointAccess());
        }
        catch (DebugException e)
        {
        }        
        try
        {
            properties.setCanReadWhileExecuting(dtslSpace.getCanReadWhileExecuting());
        }
        catch (DebugException e)
        {
        }        
        try {
            properties.setCanWriteWhileExecuting(dtslSpace.getCanWriteWhileExecuting());
         }
         catch (DebugException e)
         {
         }
        
        return properties;
	}
	
	@Override
	public String getAddressPrefix() {
		return this.prefix;
	}

	@Override
	public Set<String> getAddressPrefixes() {
		return Collections.singleton(this.prefix);
	}

	/**
	 * Order is the reverse of the prefix strings: A: against S: gives a positive result, so A:
	 * sorts after S:. Distinct spaces with equal prefixes compare as 0.
	 */
	@Override
	public int compareTo(IAddressSpace o) {
		if (this==o) {
			return 0;
		} else {
			return -this.prefix.compareTo(o.getAddressPrefix());
		}
	}

	public boolean equals(Object obj) {
		if (this==obj) {
			return true;
		} else if (obj instanceof RuntimeAddressSpace) {
			// Spaces are equal when the prefix and the address width match. hashCode uses
			// only the prefix, which is consistent with this.
			return (this.prefix.equals(((RuntimeAddressSpace)obj).getAddressPrefix()) &&
					this.bits == ((RuntimeAddressSpace)obj).bits);			
		}
		return false;
	}
	
	public int hashCode() {

		return this.prefix.hashCode();
	}

	// Helpful for debugging
	public String toString() {
		return this.prefix;
	}
	
}
