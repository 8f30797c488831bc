/*
 * Joins several locations laid end to end into one value. The constructor sums the pieces' sizes
 * into containerSize. readTyped reads each piece and packs them so the first piece takes the
 * lowest bits, and writeTyped splits data the same way, handing each piece its share. Both methods
 * pass the whole value through byteswapIfNecessary once, with the caller's wordSize.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationPiece extends AbstractLocation implements ILocation {

	/**
	 * Replaced by the constructor's list, which is kept without copying; addLocation appends to
	 * that same list.
	 */
	private List<ILocation> locations = new ArrayList<ILocation>();
	private long containerSize;
	private final ByteOrder byteOrder = ByteOrder.BE;
	
	public LocationPiece(long sizeInBits, List<ILocation> locations, ByteOrder byteOrder) throws DebugException {
		super(sizeInBits, sizeInBits, 0);
		this.locations = locations;
		containerSize = 0;
		
		for(ILocation location : locations) {
			containerSize += location.getSize();
		}
	}

	@Override
	public byte[] readTyped(IExecutionContext execContext, int wordSize) throws DebugException, TargetException {
		byte [] result;

		// With no pieces the result is an empty array, which still goes through
		// byteswapIfNecessary.
		if(locations.size() > 0) {
			// First we need to calculate our result size from all the locations
			int size = 0;
			for(ILocation location : locations) {
				size += location.getSize();
			}
			
			result = new byte[ByteManipulator.getByteSizeForBits(size)];

			// Walks from the last piece to the first: each step shifts what is already built left
			// by the piece's size and ORs the piece in. With pieces A then B of 8 bits each, B
			// ends up above A.
			for(int i = locations.size(); i > 0; i--) {
				ILocation value = locations.get(i - 1);
				ByteManipulator.shiftArrayLeft(result, value.getSize());
				
				// Pieces are read with word size 1, which leaves word swapping to the single
				// byteswapIfNecessary call on the whole result.
				byte[] newData = value.readTyped(execContext, 1);
				
				// Reverse the byte order of the data just read if it differs from ours
				if(hasOppositeEndianness(value.getContainerEndian(), getContainerEndian())) {
					// The reversal spans the piece's container size in bytes, for example 4 bytes
					// for a 32-bit container.
					ByteManipulator.reverseEndian((int) value.getContainerSize() / 8, newData);
				}
				
				newData = extendArrayLeft(newData, result.length);
				ByteManipulator.or(result, newData);
			}
		} else {
			result = new byte[0];
		}
		
		byteswapIfNecessary(result, wordSize);
		
		return result;
	}
	
	/**
	 * Only LE with LE, or any mix of BE and BE8, count as the same order; every other pair counts
	 * as opposite.
	 */
	private boolean hasOppositeEndianness(ByteOrder containerEndian, ByteOrder otherEndian) {
		if(containerEndian == ByteOrder.LE && otherEndian == ByteOrder.LE) {
			return false;
		} else if((containerEndian == ByteOrder.BE || containerEndian == ByteOrder.BE8) &&
				(otherEndian == ByteOrder.BE || otherEndian == ByteOrder.BE8)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public void writeTyped(IExecutionContext execContext, byte [] data, int wordSize) throws DebugException, TargetException {
		
		byteswapIfNecessary(data, wordSize);
		
		// Padded to the summed container size before it is split.
		data = extendToContainer(data, getContainerSize());
		
		// Each pass ANDs a copy of data with a mask sized to the current piece, writes it, then
		// shifts data right by that piece's size. The next piece's bits then take the same place,
		// mirroring readTyped.
		for (int i = 0; i < locations.size(); i++) {
			ILocation loc = locations.get(i);
			int locSize = (int) loc.getSize();
			byte [] mask = ByteManipulator.createBitMask( locSize, (data.length * 8) - locSize, data.length * 8);
			byte[] maskedData = Arrays.copyOf(data, data.length);
			ByteManipulator.and(maskedData, mask);
			
			loc.writeTyped(execContext, maskedData, wordSize);
			ByteManipulator.shiftArrayRight(data, locSize);
		}
	}

	public void addLocation(ILocation value) throws DebugException {
		locations.add(value);
		// Grows the reported size by the new piece's size.
		setSize(getSize() + value.getSize());
	}

	@Override
	public List<ILocation> listLocations() throws DebugException, IllegalAccessError {
		return locations;
	}
	
	@Override
	public ByteOrder getContainerEndian() {
		return byteOrder;
	}
	
	@Override
	public long getContainerSize() {
		return containerSize;
	}
	
	@Override
	public long getOffset() throws DebugException {
		// The offset of the first piece stands for the whole location
		if (locations.size() > 0) {
			return locations.get(0).getOffset();
		}
		
		return 0;
	}

	@Override
	public void setOffset(long offset) {
		// Always throws; the offset comes from the first piece instead.
		throw new UnsupportedOperationException("The extender of this adapter did not implement this method");
	}
	
	@Override
	public LocationKind getKind() {
		return LocationKind.LOCATION_PIECE;
	}
	
	@Override
	public String toString() {
		 StringBuilder b = new StringBuilder();
		 
		 b.append("Pieces {");
		 b.append(Platform.LS);
		 String separator = "";
		 for(ILocation v : locations) {
			 b.append(separator);
			 b.append(v.toString());
			 separator = Platform.LS;
		 }
		 b.append(separator + "}");
		 return b.toString(); 
	}
}
