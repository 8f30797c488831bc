/*
 * Pairs one virtual address range with a list of physical ranges; only the physical list can be
 * replaced after construction.
 */
package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

import java.util.List;

public class RangeMapping {

	private IAddressRange virtualRange;
	private List<IAddressRange> physicalRanges;

	/**
	 * Keeps the caller's list itself, so the caller's later changes to it show here.
	 */
	public RangeMapping(IAddressRange virtual, List<IAddressRange> physical) {
		virtualRange = virtual;
		physicalRanges = physical;
	}

	public List<IAddressRange> getPhysicalRanges() {
		return physicalRanges;
	}

	public IAddressRange getVirtualRange() {
		return virtualRange;
	}

	public void setPhysicalRanges(List<IAddressRange> physicalRanges) {
		this.physicalRanges = physicalRanges;
	}

}
