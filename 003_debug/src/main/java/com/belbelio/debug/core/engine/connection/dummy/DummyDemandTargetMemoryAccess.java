/*
 * Emulates target memory as separate byte blocks allocated only when written, kept in a
 * non-overlapping interval tree keyed by inclusive address ranges. A write first allocates blocks
 * for the gaps no existing block covers, then finds the now gap-free blocks again and copies each
 * its slice of the data. A read copies slices from the overlapping blocks and fails at the first
 * address no block covers. The other read and write overloads forward to these two, and fill is
 * refused.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.tree.NonOverlappingIntervalTree;
import com.belbelio.util.tree.OverlappingIntervalException;

import java.util.ArrayList;
import java.util.List;

/**
 * The Demand implementation of DummyTargetMemoryAccess. This attempts to emulate a processor
 * by only allocating regions of memory when they are accessed. Memory can be written to several
 * blocks, and read from them too.
 */
public class DummyDemandTargetMemoryAccess implements ITargetMemoryAccess {

	/**
	 * Each block's array length equals its interval's size; blocks are never merged, so repeated
	 * writes can leave many adjacent blocks.
	 */
	private final NonOverlappingIntervalTree<IAddress, byte[]> tree ;
	private static final int DEFAULT_ACCESS_WIDTH = 0;

	/**
	 * Constructs a DummyDemandTargetMemoryAccess.
	 */
	public DummyDemandTargetMemoryAccess() {
		tree = new NonOverlappingIntervalTree<IAddress, byte[]>();
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth, boolean verify) throws DebugException {
		// Add all the new areas which are being written.
		IAddressRange writeRange = AddressRangeFactory.getAddressRange(address, data.length);
		// Inclusive last address written: for 4 bytes at 0x100 it is 0x103.
		IAddress writeEndAddress = address.addOffset(data.length - 1);

		List<NonOverlappingIntervalTree.Entry<IAddress, byte[]>> ranges = tree.find(writeRange);
		// The gap search assumes entries come back sorted by start. Example: blocks 0x10-0x1F and
		// 0x30-0x3F, write of 0x40 bytes at 0x08: holes are 0x08-0x0F before the first block,
		// 0x20-0x2F between them and 0x40-0x47 after the last.
		if(ranges.size() != 0) {
			List<IAddressRange> holes = new ArrayList<IAddressRange>();
			
			//Find all the areas which need to be allocated.
			NonOverlappingIntervalTree.Entry<IAddress, byte[]> current = ranges.get(0);
			if(current.getInterval().getStart().compareTo(address)>0) {
				holes.add(AddressRangeFactory.getAddressRange(address, current.getInterval().getStart().offsetFrom(address)));
			}
			for(int i = 0; i < ranges.size()-1; i++) {
				NonOverlappingIntervalTree.Entry<IAddress, byte[]> next = ranges.get(i+1);
				IAddress holeStart = current.getInterval().getEnd().addOffset(1);
				IAddress holeEnd = next.getInterval().getStart().addOffset(-1);
				// Adjacent blocks such as 0x10-0x1F and 0x20-0x2F put the hole start past its end,
				// so no hole is added.
				if(holeStart.compareTo(holeEnd)<=0) {
					holes.add(AddressRangeFactory.getAddressRange(holeStart, holeEnd));
				}
				current = next;
			}
			if(writeEndAddress.compareTo(current.getInterval().getEnd())>0) {
				holes.add(AddressRangeFactory.getAddressRange(current.getInterval().getEnd().addOffset(1), writeEndAddress));
			}
			for(IAddressRange hole: holes) {
				addMemoryArea(hole);
			}
		}
		else {
			addMemoryArea(writeRange);
		}

		// After allocation the blocks cover the whole write range with no gaps, which writeEntry
		// relies on to advance the data index.
		ranges = tree.find(writeRange);
		int index = 0;
	
		// Write all the buffers.
		for(NonOverlappingIntervalTree.Entry<IAddress, byte[]> entry: ranges) {
			index = writeEntry(address, data, writeEndAddress, index, entry);
		}
	}

	/**
	 * Copies the part of data falling in one block and returns the data index for the next.
	 * offsetFrom gives this address minus the argument, so a write ending early adds a negative
	 * amount. Example: block 0x10-0x1F, 4 bytes at 0x14: offset 4, length 16-4=12, plus
	 * 0x17-0x1F=-8, giving 4.
	 */
	private int writeEntry(IAddress address, byte[] data, IAddress writeEndAddress, int index,
			NonOverlappingIntervalTree.Entry<IAddress, byte[]> entry) throws AddressFormatException {
		IAddress entryStart = entry.getInterval().getStart();
		IAddress entryEnd = entry.getInterval().getEnd();

		byte[] entryData = entry.getValue();
		int entryStartOffset = 0;
		int entryWriteLength = entryData.length;

		if(address.compareTo(entryStart)>0) {
			entryStartOffset += address.offsetFrom(entryStart);
			entryWriteLength -= entryStartOffset;
		}
		if(writeEndAddress.compareTo(entryEnd)<0) {
			entryWriteLength += writeEndAddress.offsetFrom(entryEnd); 
		}

		System.arraycopy(data, index, entryData, entryStartOffset, entryWriteLength);
		index = index + entryWriteLength;
		return index;
	}
	
	private void addMemoryArea(IAddressRange range) throws AddressFormatException {
		// Ranges are inclusive, hence the +1. Holes never overlap existing blocks, so the overlap
		// exception is not expected and is rethrown unchecked.
		long length = range.getEnd().offsetFrom(range.getStart()) + 1;
		try {
			tree.add(range, new byte[(int) length]);
		} catch (OverlappingIntervalException oie) {
			//Never happens.
			throw new RuntimeException(oie);
		} 
	}

	@Override
	public byte[] readMemory(IExecutionContext execContext, IAddress address, int size, int accessWidth, boolean useImageIfAvailable) throws DebugException, MemoryException {
		byte[] result = new byte[size];
		List<NonOverlappingIntervalTree.Entry<IAddress, byte[]>> ranges = tree.find(AddressRangeFactory.getAddressRange(address, size));
		// written is both the byte count copied so far and the next position in result.
		int written = 0;
		int rangeCount = ranges.size();
				
		for(int i = 0; i < rangeCount; i++) {
			NonOverlappingIntervalTree.Entry<IAddress, byte[]> range = ranges.get(i);

			int readStart = 0;
			int readLength = range.getValue().length;
			
			// Only the first block can start before the read and only the last can end after it; a
			// single block is trimmed at both ends. Example: block 0x10-0x1F, 4 bytes at 0x14:
			// readStart 4, length 12, then 12-(0x1F-0x17)=4.
			if(i == 0) {
				IAddress rangeStart = range.getInterval().getStart();
				if(rangeStart.compareTo(address)<0) {
					readStart = (int) address.offsetFrom(rangeStart); 
					readLength = readLength - readStart; 
				}
			}
			if(i==rangeCount-1) {
				IAddress rangeEnd = range.getInterval().getEnd();
				IAddress readEndAddress = address.addOffset(size-1);
				if(rangeEnd.compareTo(readEndAddress)>0) {
					readLength = (int) (readLength - rangeEnd.offsetFrom(readEndAddress));
				}
			}

			IAddress rangeStart = range.getInterval().getStart();
			IAddress readStartAddr = rangeStart.addOffset(readStart);

			// Each block must begin where the previous copy stopped, else the first uncovered
			// address is reported. With no block in range the loop never runs and a zero-filled
			// array returns.
			if(!readStartAddr.equals(address.addOffset(written))) {
				throw new DebugException(Messages.CANNOT_READ_FROM.format(address.addOffset(written)));
			}
			
			System.arraycopy(range.getValue(), readStart, result, written, readLength);
			written+=readLength;
		}
		
		return result;
	}

	@Override
	public byte[] readMemory(IExecutionContext execContext, IAddress address, int size) throws DebugException {
		// The main read uses neither the access width nor the image flag.
		return readMemory(execContext, address, size, DEFAULT_ACCESS_WIDTH, false);
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth, boolean verify, IWriteMemoryListener wml) throws DebugException, MemoryException {
		// The listener and given width are dropped; the main write reads neither access width nor
		// verify.
		writeMemory(execContext, address, data, DEFAULT_ACCESS_WIDTH, verify);
	}

	@Override
	public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, boolean verify) throws DebugException, MemoryException {
		writeMemory(execContext, address, data, DEFAULT_ACCESS_WIDTH, verify);
	}

	@Override
	public void fillMemory(IExecutionContext execContext, IAddress startAddress, long pattern, int iterations, int patternWidth, boolean verify, IWriteMemoryListener mwl) throws DebugException, MemoryException {
		throw new FeatureNotSupportedException(Messages.FILL_NOT_SUPPORTED);
	}
}
