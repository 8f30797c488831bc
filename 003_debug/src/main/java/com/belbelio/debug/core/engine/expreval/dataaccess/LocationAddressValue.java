/*
 * A value location whose bytes are derived from an address instead of read from memory. The
 * address is also kept, so getAddress can return it, and the kind is LOCATION_ADDRESS_VALUE, which
 * ExpressionValue.readTypedAsAddress checks.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.util.ByteManipulator;

import java.util.Arrays;

public class LocationAddressValue extends LocationValue {

	private final IAddress address;
	
	public LocationAddressValue(IAddress address, int sizeInBits, ByteOrder containerEndian){
		
		
		super(sizeInBits, getBytes(address, sizeInBits), containerEndian);
		
		this.address = address;
		
	}
	
	public LocationAddressValue(long containerSizeInBits, long sizeInBits, long offsetInBits, IAddress address, ByteOrder byteOrder) {
		// The byte width here comes from the container size, narrowed to int.
		super(containerSizeInBits, sizeInBits, offsetInBits, getBytes(address, (int) containerSizeInBits), byteOrder);
		
		this.address = address;
		
	}

	@Override
	public IAddress getAddress() throws DebugException {

		return address;
	}

	@Override
	public LocationKind getKind() {
		
		return LocationKind.LOCATION_ADDRESS_VALUE;
	}
	
	
	private static byte[] getBytes(IAddress address, int sizeInBits){
		
		byte[] addrBytes = ByteManipulator.bytesFromLong(address.getAddress());
		
		// Keeps indices 8 - sizeInBits/8 through 7 of the array from
		// ByteManipulator.bytesFromLong; e.g. 32 bits keeps indices 4 to 7.
		int offset = 8-(sizeInBits / 8);
		
		addrBytes = Arrays.copyOfRange(addrBytes, offset, 8);
		
		return addrBytes;
	}
	

}
