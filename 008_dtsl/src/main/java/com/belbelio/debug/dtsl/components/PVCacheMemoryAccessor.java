/*
 * Read-only memory accessor for one view of a PVCacheDevice, identified by id. makePage replaces
 * any page with id, the same number PVCacheDevice.memRead uses to pick a view and
 * getRamDescription uses to describe it. Each of the five write-style operations throws
 * NOT_SUPPORTED.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.RAMDescription;
import com.belbelio.rddi.RDDI_ACC_SIZE;

public class PVCacheMemoryAccessor extends DeviceMemoryAccessor {

	/**
	 * View index into PVCacheDevice: 0 is line data, 1 is tag and address records.
	 */
	public final int id;
	public final PVCacheDevice device;

	public PVCacheMemoryAccessor(PVCacheDevice dev, String prefix, int id) {
		super(prefix, dev, "");
		this.id = id;
		this.device = dev;
	}

	/**
	 * The cache is exposed for reading only, so this and the other write paths reject every call.
	 */
	@Override
	public void memWrite(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check, int count, byte[] pDataIn) throws DTSLException {
		throw new DTSLException(Messages.NOT_SUPPORTED.getLocalisedValue());
	}

	@Override
	public void memDownload(long page, long address, RDDI_ACC_SIZE size, int rule, boolean check, int count, byte[] pDataIn) throws DTSLException {
		throw new DTSLException(Messages.NOT_SUPPORTED.getLocalisedValue());
	}

	@Override
	public void memDownloadEnd(int[] pErrorValue, long[] pErrorPage, long[] pErrorAddr, long[] pErrorOffset) throws DTSLException {
		throw new DTSLException(Messages.NOT_SUPPORTED.getLocalisedValue());
	}

	@Override
	public void memFill(long page, long addr, RDDI_ACC_SIZE accessSize, int rule, boolean check, int iterations, long pattern) throws DTSLException {
		throw new DTSLException(Messages.NOT_SUPPORTED.getLocalisedValue());
	}

	@Override
	public void memCopy(long sourcePage, long sourceAddr, RDDI_ACC_SIZE accessSize, int rule, boolean check, int byteCopySize, long destPage, long destAddr) throws DTSLException {
		throw new DTSLException(Messages.NOT_SUPPORTED.getLocalisedValue());
	}

	/**
	 * The incoming page is ignored; for example, page 5 on the accessor with id 1 still yields
	 * page 1.
	 */
	@Override
	public long makePage(long page) {
		return id;
	}

	// get the attached RAMDescription
	public RAMDescription getRAMDescription() throws DTSLException {
		return device.getRamDescription(id);
	}
}
