package com.belbelio.debug.extension.datamodel;

import com.belbelio.debug.extension.IAddress;

/**
 * An AddressCellData is the type-specific data for an address cell data.
 */
public class AddressCellData extends AbstractCellData {
    private final IAddress address;

	public AddressCellData(IAddress address) {
		this.address = address;
	}

	/**
	 * Only getAddress returns the value; getText and getNumber always return null.
	 */
	@Override
	public String getText() {
		return null;
	}

	@Override
	public Number getNumber() {
		return null;
	}

	@Override
	public IAddress getAddress() {
		return this.address;
	}

	@Override
	protected Object getValue() {
		// Equality and hash use the address.
		return this.getAddress();
	}
}
