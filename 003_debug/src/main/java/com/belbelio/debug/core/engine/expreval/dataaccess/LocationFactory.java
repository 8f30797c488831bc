/*
 * Builds the ILocation objects that say where an evaluated value lives: target memory, a held byte
 * array, an address used as a value, a register, several copies, pieces laid end to end, a
 * bitfield, or a marker for a missing or dead value. createElementLocation finds the location of a
 * member at a bit offset inside an existing location. It switches on that location's kind and
 * recurses into each piece or list entry. Memory and piece locations ask the connection's memory
 * context for their byte order, while value and address-value locations always use BE8.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.expressions.ILocationFactory;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.List;

public class LocationFactory implements ILocationFactory {
	
	@Override
	public ILocation createAddressLocation(IExecutionContext execContext, IConnection connection, long containerSizeInBits, long sizeInBits, long offsetInBits, IAddress address) throws DebugException {
		// The byte order is looked up for this address in this execution context and passed, with
		// the connection's data memory access, into the new location.
		ByteOrder order = connection.getMemoryContext().getMemoryByteOrder(execContext, address);
		return new LocationAddress(containerSizeInBits, sizeInBits, offsetInBits, address, connection.getDataMemoryAccess(), order);
	}
	
	@Override
	public ILocation createValueLocation(long containerSizeInBits, long sizeInBits, long offsetInBits, byte [] value) throws DebugException {
		// A held byte array is always treated as BE8, whatever the target's memory order is.
		return new LocationValue(containerSizeInBits, sizeInBits, offsetInBits, value, ByteOrder.BE8);
	}
	
	@Override
	public ILocation createAddressValueLocation(long containerSizeInBits, long sizeInBits, long offsetInBits, IAddress address) throws DebugException {
		return new LocationAddressValue(containerSizeInBits, sizeInBits, offsetInBits, address, ByteOrder.BE8);
	}
	
	@Override
	public ILocation createLocationList(long containerSizeInBits, long sizeInBits, long offsetInBits, List<ILocation> locations) throws DebugException {
		return new LocationList(containerSizeInBits, sizeInBits, offsetInBits, locations);
	}
	
	@Override
	public ILocation createNotPresentLocation(long sizeInBits) throws DebugException {
		return new LocationNotPresent(sizeInBits);
	}
	
	@Override
	public ILocation createNotAliveLocation(long sizeInBits) throws DebugException {
		return new LocationNotAlive(sizeInBits);
	}
	
	@Override
	public ILocation createPieceLocation(IExecutionContext execContext, IConnection connection, long sizeInBits, List<ILocation> locations) throws DebugException {
		// The memory context is asked with a null address, as a piece location has no one address
		// of its own.
		ByteOrder order = connection.getMemoryContext().getMemoryByteOrder(execContext, null);
		return new LocationPiece(sizeInBits, locations, order);
	}
	
	@Override
	public ILocation createRegisterLocation(long containerSizeInBits, long sizeInBits, long offsetInBits, boolean writable, boolean readable, IRegister register) throws DebugException {
		return new LocationRegister(containerSizeInBits, sizeInBits, offsetInBits, writable, readable, register);
	}
	
	@Override
	public ILocation createElementLocation(IExecutionContext execContext,
                                           IConnection connection,
                                           long containerSizeInBits,
                                           long sizeInBits,
                                           long offsetOfContainer,
                                           ILocation baseLocation,
                                           long offsetInContainer) throws DebugException {
		// Stays null, and is returned as null, if the base kind matches none of the cases below.
		ILocation loc = null;
		// Combined bit offset used by most kinds: a container at 32, a member at 8 within it and a
		// base already at 16 give 56.
		long offset = offsetOfContainer + offsetInContainer + baseLocation.getOffset();
		
		switch(baseLocation.getKind()) {
		case LOCATION_NONE:
			loc = new LocationNotPresent(sizeInBits);
			break;
		case LOCATION_NOT_ALIVE:
			loc = new LocationNotAlive(sizeInBits);
			break;
		case LOCATION_ADDRESS:
			loc = createAddressLocation(execContext, connection, containerSizeInBits, sizeInBits, offset, baseLocation.getAddress());
			break;
		case LOCATION_REGISTER:
            // Register elements use the same combined offset as the other kinds, and are always
            // both readable and writable.
            loc = createRegisterLocation(containerSizeInBits, sizeInBits, offset, true, true, baseLocation.getRegister());
			break;
		case LOCATION_VALUE:
			loc = new LocationValue(sizeInBits, offset, (LocationValue)baseLocation);
			break;
		case LOCATION_ADDRESS_VALUE:
			LocationAddressValue lv = (LocationAddressValue)baseLocation;
            loc = new LocationAddressValue(containerSizeInBits, sizeInBits, offset, lv.getAddress(), lv.getContainerEndian());
			break;
		 case LOCATION_PIECE:
			 // A piece member must lie inside the pieces' summed size: with pieces of 16 and 16
			 // bits (container 32), a member at 24 of 16 bits ends at 40 and throws.
			 if((offsetOfContainer + offsetInContainer + sizeInBits) > baseLocation.getContainerSize()) {
				 throw new ExpressionEvalException(Messages.LOCATION_TOO_SMALL);
			 }
			 List<ILocation> pieceList = new ArrayList<ILocation>();
			 // start and end are bit positions within the piece chain and leave out the base's own
			 // offset; startOffset tracks where each piece begins as the loop walks them in order.
			 long start = offsetOfContainer + offsetInContainer;
			 long end = start + sizeInBits;
			 long startOffset = 0;
			 
			 for(ILocation pieceLocation : baseLocation.listLocations()) {
				 long size = pieceLocation.getSize();
				 long endOffset = startOffset + size;
				 // Check we have some object in the range we are interested in
				 if(endOffset > start && startOffset < end) {
					 // With pieces of 16 and 16 bits and a member from 8 to 24, both pieces
					 // overlap, and the first piece's size is clamped here to 16 - 8 = 8.
					 if(start + size > endOffset) {
						 size = endOffset - start;
					 }
					 // Zero offsets are passed, so each overlapping piece keeps its own kind and
					 // offset, sized to the clamped size.
					 ILocation location = createElementLocation(execContext, connection, size, size, 0, pieceLocation, 0);
					 pieceList.add(location);
				 }
				 
				 startOffset = endOffset;
			 }
			 
			 // A single overlapping piece is returned as is; zero or several are wrapped in a new
			 // LocationPiece sized to containerSizeInBits, with the base's byte order.
			 if(pieceList.size() == 1) {
				 loc = pieceList.get(0);
			 } else {
				 loc = new LocationPiece(containerSizeInBits, pieceList, baseLocation.getContainerEndian());
			 }
			 break;
		 case LOCATION_LIST:
			 List<ILocation>subList = new ArrayList<ILocation>();
			 for(ILocation entry: baseLocation.listLocations()) {
				 // Every copy in a list gets the same member derivation, so the result is again a
				 // list with one entry per copy.
				 subList.add(createElementLocation(execContext, connection, containerSizeInBits, sizeInBits, offsetOfContainer, entry, offsetInContainer));
			 }
			 // The list's own offset leaves out the base's offset, unlike the single-kind cases
			 // above.
			 loc = new LocationList(containerSizeInBits, sizeInBits, offsetOfContainer + offsetInContainer, subList);
			 break;
		case LOCATION_UNREADABLE:
			// An unreadable base stays unreadable: its name and reason carry over into a new
			// inaccessible value at the combined offset.
			InaccessibleExpressionValue base = (InaccessibleExpressionValue)baseLocation;
			loc = new InaccessibleExpressionValue(base.getName(), base.getReason(), containerSizeInBits, sizeInBits, offset);
			break;
		}
		
		return loc;
	}
	
	@Override
	public ILocation createBitfieldLocation(ILocation object, long offset, long size, boolean signed) throws DebugException {
		return new BitfieldLocation(object, offset, size, signed);
	}
}
