package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.MiscUtils;
import com.belbelio.debug.dtsl.impl.RAMDescription;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.RDDI_CAP_ID;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the registered cache views to a base provider's RAM info as extra RAMs, and their prefixes
 * to its strings. setBaseProvider must be called before getCapabilities.
 */
public class PVCacheMemoryCapabilities implements Device.ICapabilityProvider {

	private Device.ICapabilityProvider m_BaseCapabilities = null;
	private final List<PVCacheMemoryAccessor> m_SupplementaryRAMs = new ArrayList<PVCacheMemoryAccessor>();

	@Override
	public void setBaseProvider(Device.ICapabilityProvider provider) {
		m_BaseCapabilities = provider;
	}

	public void addRAM(PVCacheMemoryAccessor ram) {
		m_SupplementaryRAMs.add(ram);
	}

	// override
	@Override
	public boolean providesBlock(RDDI_CAP_ID blockID) {
		switch (blockID) {
		case RDDI_CAP_MEM:
		case RDDI_CAP_RAMINFO:
		case RDDI_CAP_STRINGS:
			return true;
		default:
			return false;
		}
	}

	// override
	@Override
	public void getCapabilities(RDDI_CAP_ID blockID, int[] pBlockData, int[] blockDataUsed) throws DTSLException {
		switch (blockID) {
		case RDDI_CAP_MEM:
			// Section: RDDI_CAP_MEM
			//
			// get the data for the Memory section	
			m_BaseCapabilities.getCapabilities(blockID, pBlockData, blockDataUsed);

			// add two additional flags (bits 8 and 9)
			if (pBlockData.length > 0)
				pBlockData[0] |= ((1 << 8) | (1 << 9));
			break;

		case RDDI_CAP_RAMINFO:
			try {
				m_BaseCapabilities.getCapabilities(blockID, pBlockData, blockDataUsed);
			} catch (NativeException e) {
				// Codes 108 and 5 from the base provider are tolerated so the extra entries are
				// still added. Any other error propagates.
				if ((e.getRDDIErrorCode() != 108) && (e.getRDDIErrorCode() != 5))
					throw e;
			}

			// (1) Update the fixed supplementary RAMs
			// (2) Fill in the "amount used" parameter

			augmentRamInfoCapabilities(pBlockData, blockDataUsed, getBytesUsed(RDDI_CAP_ID.RDDI_CAP_STRINGS));
			break;

		case RDDI_CAP_STRINGS:
			try {
				m_BaseCapabilities.getCapabilities(blockID, pBlockData, blockDataUsed);
			} catch (NativeException e) {
				if ((e.getRDDIErrorCode() != 108) && (e.getRDDIErrorCode() != 5))
					throw e;
			}
			augmentStringCapabilities(pBlockData, blockDataUsed);
			break;

		default:
			m_BaseCapabilities.getCapabilities(blockID, pBlockData, blockDataUsed);
			break;
		}
	}

	/**
	 * For example, prefixes "L1D" and "TAG" give 4 + 4 = 8 bytes. This counts chars while the copy
	 * uses getBytes, so the two agree only for single-byte characters.
	 */
	private static int totalStringBytes(List<PVCacheMemoryAccessor> supplementaryRams) {
		int result = 0;

		for (PVCacheMemoryAccessor ram : supplementaryRams) {
			// length of the prefix, plus one for the NULL byte
			result += ram.getPrefix().length() + 1;
		}
		return result;
	}

	// append the supplementary RAMs to the supplied array
	private void appendSupplementaryRamBlocks(int[] pBlockData, int offset, int stringOffset) throws DTSLException {
		int ramId = 0;

		// Each RAM takes seven ints. ramId follows list order starting at 0, independent of each
		// accessor's own id.
		for (PVCacheMemoryAccessor ram : m_SupplementaryRAMs) {
			pBlockData[offset++] = 7;
			pBlockData[offset++] = stringOffset;
			pBlockData[offset++] = ramId++;
			RAMDescription desc = ram.getRAMDescription();
			pBlockData[offset++] = (int) desc.size;
			pBlockData[offset++] = desc.sets;
			pBlockData[offset++] = desc.ways;
			pBlockData[offset++] = desc.lineSize;
			// This advances exactly as totalStringBytes counts, so each entry points at its own
			// prefix.
			stringOffset += ram.getPrefix().length() + 1;
		}
	}

	// compute required block size for the RAM info

	private void augmentRamInfoCapabilities(int[] pBlockData,
			int[] blockDataUsed, int stringCapsBytesUsed)
			throws DTSLException {
		final int numSupplementaryRams = m_SupplementaryRAMs.size();
		final int stringCapsBytesUsedWithPadding = 4 * MiscUtils.numIntsNeededToStoreBytes(stringCapsBytesUsed);

		// a precondition is that there ARE some supplementary RAMs
		assert(numSupplementaryRams != 0);
		try {
			// With base data present, word 1 holds the RAM count and the entries go after the used
			// words. For example, 30 bytes used gives 8 words, plus 2 RAMs gives 22 words,
			// reported as 88 bytes.
			if (blockDataUsed[0] > 0) {
				final int wordsAlreadyUsed = MiscUtils.numIntsNeededToStoreBytes(blockDataUsed[0]);
				final int wordsNeeded = wordsAlreadyUsed + (7 * numSupplementaryRams);
				blockDataUsed[0] = (4 * wordsNeeded);

				// we need to increment the number of RAMs recorded for the device
				pBlockData[1] += numSupplementaryRams;
				appendSupplementaryRamBlocks(pBlockData, wordsAlreadyUsed, stringCapsBytesUsedWithPadding);
			} else {
				// With no base data, a two-word header (1, count) is written first.
				final int wordsNeeded = 2 + (7 * numSupplementaryRams);
				blockDataUsed[0] = (4 * wordsNeeded);

				// we need to write the number of RAMs recorded for the device
				pBlockData[0] = 1;
				pBlockData[1] = numSupplementaryRams;
				appendSupplementaryRamBlocks(pBlockData, 2, stringCapsBytesUsedWithPadding);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// does not fit
			throw new NativeException(new RDDIException(5, "Buffer too small"));
		}
	}

	// append extra strings data and compute block size
	private void augmentStringCapabilities(int[] pBlockData, int[] blockDataUsed) throws DTSLException {
		assert (!m_SupplementaryRAMs.isEmpty());

		// if any strings data has been returned, it will remain at the start of the buffer.  We have to append our
		// struct info at the correct point.
		final int extraBytesNeededNoPadding = PVCacheMemoryCapabilities.totalStringBytes(m_SupplementaryRAMs);
		final int extraWordsNeeded = MiscUtils.numIntsNeededToStoreBytes(extraBytesNeededNoPadding);
		final int extraBytesNeededIncludingPadding = (4 * extraWordsNeeded);
		int wordsAlreadyUsed = 0;
		if (blockDataUsed[0] > 0)
			wordsAlreadyUsed = MiscUtils.numIntsNeededToStoreBytes(blockDataUsed[0]);

		// The required size is reported before copying, so a caller with a short buffer still
		// learns what to retry with.
		blockDataUsed[0] = (4 * (wordsAlreadyUsed + extraWordsNeeded));

		// copy in as much as will fit
		final int wordsToFill = Math.min(extraWordsNeeded, pBlockData.length - wordsAlreadyUsed);

		// allocate zero-fills, so the padding after the last terminator is zero.
		ByteBuffer buf = ByteBuffer.allocate(extraBytesNeededIncludingPadding);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		for (PVCacheMemoryAccessor ram : m_SupplementaryRAMs) {
			buf.put(ram.getPrefix().getBytes());
			buf.put((byte) 0);
		}

		// rewind so that the int view reads the strings from the start of the buffer
		if (wordsToFill > 0) {
			buf.rewind();
			// The int view keeps little-endian order, so the first prefix byte lands in the low
			// byte of the first word.
			IntBuffer ibuf = buf.asIntBuffer();
			ibuf.get(pBlockData, wordsAlreadyUsed, wordsToFill);
		}

		// if not all of the data fits, generate an RDDI error
		if (wordsToFill != extraWordsNeeded)
			throw new NativeException(new RDDIException(5, "Buffer too small"));
	}

	// get the number of bytes used for the given capability block
	private int getBytesUsed(RDDI_CAP_ID blockID) throws DTSLException {
		// A one-int buffer asks the base provider only for its size, which is why code 5 is
		// expected here.
		int[] used = new int[1];

		try {
			final int[] unused = new int[1];
			m_BaseCapabilities.getCapabilities(blockID, unused, used);
		} catch (NativeException e) {
			switch (e.getRDDIErrorCode()) {
			case 5:
				// this is OK, we didn't mean to give it the full data!
				break;
			case 108:
				// no data for this block at all
				return 0;
			default: // something else
				throw e; // rethrow
			}
		}
		return used[0];
	}

}
