/*
 * Holds the heap and stack bounds for semihosting: update replaces all four addresses at once, and
 * the getters return the most recent values, which are null until update is first called.
 */
package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingHeapInfo;

public class SemihostingHeapInfo implements ISemihostingHeapInfo {
	private IAddress heapBase;
	private IAddress heapLimit;
	private IAddress stackBase;
	private IAddress stackLimit;
	/**
	 * Each call overwrites all four bounds, so callers must pass every value, even unchanged ones.
	 */
	public void update(IAddress heapBase, IAddress heapLimit, IAddress stackBase, IAddress stackLimit) {
		this.heapBase = heapBase;
		this.heapLimit = heapLimit;
		this.stackBase = stackBase;
		this.stackLimit = stackLimit;
	}

	public IAddress getHeapBase() {
		return heapBase;
	}

	public IAddress getHeapLimit() {
		return heapLimit;
	}

	@Override
	public IAddress getStackBase() {
		return stackBase;
	}

	public IAddress getStackLimit() {
		return stackLimit;
	}
}
