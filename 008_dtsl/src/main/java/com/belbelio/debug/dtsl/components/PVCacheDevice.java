/*
 * Exposes a cache's contents as read-only memory through two views, chosen by page number. Page 0
 * returns each cache line's data as little-endian bytes. Page 1 returns a 16-byte record per entry
 * holding the tag and the getPAddr value. Cache queries go through a lazily created info provider.
 * The provider comes from the debug connection when it offers one, otherwise a
 * CadiPVCacheInfoProvider built on this device is used. memRead turns a byte address into an entry
 * index and an offset within that entry's view bytes, and getRamDescription reports the resulting
 * size and geometry.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.RAMDescription;
import com.belbelio.debug.dtsl.impl.RAMDescriptionSource;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.IPVCacheProvider;
import com.belbelio.rddi.RDDIException;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.rddi.cache.CacheLine;
import com.belbelio.rddi.cache.CacheProviderException;
import com.belbelio.rddi.cache.IPVCacheInfoProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PVCacheDevice extends ConnectableDevice implements RAMDescriptionSource {
	/**
	 * Set on first use by getCacheInfoProvider and then reused; nothing in this class clears it.
	 */
	private IPVCacheInfoProvider cacheInfoProvider;

	public PVCacheDevice(IConfiguration configuration, int deviceNo, String name) throws DTSLException {
		super(configuration, deviceNo, name);
	}

	/**
	 * The null check at the end covers two cases: a connection that is not an IPVCacheProvider,
	 * and one that returns null for this device.
	 */
	private IPVCacheInfoProvider getCacheInfoProvider() throws RDDIException {
		if (cacheInfoProvider == null) {
			if (m_debugConnection instanceof IPVCacheProvider)
				cacheInfoProvider = ((IPVCacheProvider) m_debugConnection).getCacheInfoProvider(m_device);

			if (cacheInfoProvider == null)
				cacheInfoProvider = new CadiPVCacheInfoProvider(this);
		}
		return cacheInfoProvider;
	}

	/**
	 * Provider failures are rethrown as DTSLException with the cause kept; the next three helpers
	 * follow the same pattern.
	 */
	private int getLineSize() throws DTSLException {
		try {
			return getCacheInfoProvider().getLineSize();
		} catch (RDDIException | CacheProviderException e) {
			throw new DTSLException(e.getLocalizedMessage(), e);
		}
	}

	private int getNumberOfSets() throws DTSLException {
		try {
			return getCacheInfoProvider().getNumberOfSets();
		} catch (RDDIException | CacheProviderException e) {
			throw new DTSLException(e.getLocalizedMessage(), e);
		}
	}

	private int getNumberOfWays() throws DTSLException {
		try {
			return getCacheInfoProvider().getNumberOfWays();
		} catch (RDDIException | CacheProviderException e) {
			throw new DTSLException(e.getLocalizedMessage(), e);
		}
	}

	private CacheLine readLineAtIndex(int index) throws DTSLException {
		try {
			return getCacheInfoProvider().readLineAtIndex(index);
		} catch (RDDIException | CacheProviderException e) {
			throw new DTSLException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * extract turns one cache line into the bytes seen through this view. entrySize is how many
	 * address bytes each entry occupies in memRead. lineSize is the cache line size reported in
	 * the RAM description.
	 */
	private interface View {
		byte[] extract(CacheLine src);

		int lineSize() throws DTSLException;

		int entrySize() throws DTSLException;
	}

	@Override
	public void memRead(long page, long address, RDDI_ACC_SIZE size, int rule, int count, byte[] pDataOut) throws DTSLException {
		// The page indexes the view array directly, so only pages 0 and 1 select a view.
		View v = view[(int) page];

		// This is the view's entry size, not the cache line size: for the tag view it is 16, so
		// entry n covers addresses 16n to 16n+15.
		int lineSize = v.entrySize();

		int address_int = (int) address;

		int readThisTime = 0;
		// Splits the request at entry boundaries. For example, with 64-byte entries, address 60
		// and count 10, the first pass reads 4 bytes at offset 60 of entry 0 and the second reads
		// 6 bytes from offset 0 of entry 1.
		for (int done = 0; done < count; done += readThisTime, address_int += readThisTime) {
			// definitions for the present entry
			int naturalIndex = address_int / lineSize;
			int offset = address_int % lineSize;
			readThisTime = Math.min(count - done, lineSize - offset);

			// read from cache
			try {
				CacheLine line = readLineAtIndex(naturalIndex);
				System.arraycopy(v.extract(line), offset, pDataOut, done, readThisTime);
			} catch (NullPointerException e) {
				throw new DTSLException(Messages.MEMORY_OUT_OF_BOUNDS);
			} catch (IndexOutOfBoundsException e) {
				throw new DTSLException(Messages.MEMORY_OUT_OF_BOUNDS);
			}
		}
	}

	@Override
	public void memReadList(int rule, IDebug.MemReadOp[] memList) throws DTSLException {
		// Ops run in order through memRead; an exception stops the list, and earlier ops keep the
		// data they read.
		for (IDebug.MemReadOp op : memList)
			memRead(op.page, op.address, op.accessSize, rule, op.byteCount, op.values);
	}

	@Override
	public void memReadListEx(int rule, IDebug.MemReadOpEx[] memList) throws DTSLException {
		for (IDebug.MemReadOpEx op : memList)
			memRead(op.page, op.address, op.accessSize, rule, op.byteCount, op.values);
	}

	@Override
	public RAMDescription getRamDescription(int id) throws DTSLException {
		// descriptions for the selected view
		int entrySize = view[id].entrySize();
		int lineSize = view[id].lineSize();

		// Size is sets × ways × entry size; for example 128 sets, 4 ways and the 16-byte tag view
		// give 8192 bytes. Each getter call queries the provider again.
		return new RAMDescription(getNumberOfSets() * getNumberOfWays() * entrySize, getNumberOfSets(), getNumberOfWays(), lineSize);
	}

	// available "views" of the cache data
	private final View[] view = new View[] {
		// line data as an array of little-endian longs
		new View() {
			@Override
			public byte[] extract(CacheLine src) {
				long[] data = src.getData();
				// Each long becomes 8 little-endian bytes, so the array holds data.length × 8
				// bytes.
				ByteBuffer buf = ByteBuffer.allocate(data.length * 8);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				for (long v : data)
					buf.putLong(v);
				return buf.array();
			}

			@Override
			public int lineSize() throws DTSLException {
				return getLineSize();
			}

			@Override
			public int entrySize() throws DTSLException {
				return getLineSize();
			}
		},

		// tag + address
		new View() {
			@Override
			public byte[] extract(CacheLine src) {
				// The tag fills bytes 0 to 7 and getPAddr fills bytes 8 to 15, both little-endian.
				ByteBuffer bb = ByteBuffer.allocate(16);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				bb.putLong(src.getTag());
				bb.putLong(src.getPAddr());
				return bb.array();
			}

			@Override
			public int lineSize() throws DTSLException {
				return getLineSize();
			}

			@Override
			public int entrySize() throws DTSLException {
				// Fixed to match the 16-byte record, while lineSize still reports the provider's
				// line size.
				return 16;
			}
		}
	};
}
