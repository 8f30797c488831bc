package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

/**
 * Abstract implementation of {@link IServiceSymbol}.
 */
public abstract class ServiceSymbol implements IServiceSymbol {

	/** The name of the symbol */
	private final String name;

	/** The address associated with the symbol */
	private final IAddress address;

	/** The size (in bits) of the symbol */
	private final long sizeInBits;

	/**
	 * Constructs a symbol with given name, address and size (in bits).
	 * @param name The name of the symbol
	 * @param address The address associated with the symbol
	 * @param sizeInBits The size (in bits) of the symbol
	 */
	protected ServiceSymbol(String name, IAddress address, long sizeInBits) {
		this.name = name;
		this.address = address;
		this.sizeInBits = sizeInBits;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IAddress getAddress() {
		return address;
	}

	@Override
	public long getSizeInBits() {
		return sizeInBits;
	}

	@Override
	public int hashCode() {
		int result = 17;
		// Name and address must be non-null. Both hashCode and equals dereference them.
		result = 31 * result + name.hashCode();
		result = 31 * result + address.hashCode();
		result = 31 * result + getKind().hashCode();
		// The cast keeps only the low 32 bits. For example, sizes 0x100000020 and 32 hash alike.
		// Equal sizes still hash alike, so this stays consistent with equals.
		result = 31 * result + (int)sizeInBits;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Equality is checked against the interface, so instances of different implementations
		// compare equal when address, kind, name and size match.
		if (!(obj instanceof IServiceSymbol)) {
			return false;
		}
		IServiceSymbol other = (IServiceSymbol) obj;
		if (address.equals(other.getAddress())		&&
			getKind().equals(other.getKind())	&&
			getName().equals(other.getName()) 	&&
			sizeInBits == other.getSizeInBits()) {
			return true;
		}
		return false;
	}
}
