/*
 * Represents a symbol within an image that is not yet loaded. At construction it takes its name
 * and kind, and copies any address, base address and ranges from an ISymbolProperties into its own
 * SimpleProperties. Every later query reads this object's own properties, not the source.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;

import java.util.List;

/**
 * An image symbol that is representative of a symbol within images that are not yet loaded.
 *
 */
public class UnloadedImageSymbol implements IUnloadedSymbol {
	private final int kind;
	private final String name;
	/**
	 * Holds only the keys that the source reported present; getProperties returns this same
	 * object.
	 */
	private final IProperties properties = new SimpleProperties();

	public static final PropertyKey<IAddress> ADDRESS = new PropertyKey<IAddress>("address");
	public static final PropertyKey<IAddress> BASE_ADDRESS = new PropertyKey<IAddress>("baseAddress");
	public static final PropertyKey<List<IAddressRange>> RANGES = new PropertyKey<List<IAddressRange>>("ranges");
	
	public UnloadedImageSymbol( String symName, int symKind, ISymbolProperties symProps ) throws DebugException {
		
		// A null name or null properties fails with NullPointerException before any field is set.
		if( symName == null ) {
			throw new NullPointerException( "Image symbol name string must not be null" );
		}
		
		if( symProps == null ) {
			throw new NullPointerException( "Image symbol properties must not be null" );
		}
		
		name = symName;
		kind = symKind;
		
		// Each value is copied only when its has-check passes, so an absent property stays absent
		// here and the matching has-method returns false.
		if (symProps.hasAddress()) {
			properties.setProperty(ADDRESS, symProps.getAddress());
		}
		if (symProps.hasBaseAddress()) {
			properties.setProperty(BASE_ADDRESS, symProps.getBaseAddress());
		}
		if (symProps.hasRanges()) {
			properties.setProperty(RANGES, symProps.getRanges());
		}
	}
	
	@Override
	public int getKind() throws SymbolException {
		return kind;
	}
	
	@Override
	public String getName() throws SymbolException {
		return name;
	}
	
	@Override
	public IProperties getProperties() throws DebugException {
		return properties;
	}

	/**
	 * Reports whether the constructor copied the address from the source.
	 */
	public boolean hasAddress() throws PropertyException, DebugException {
		return properties.contains( ADDRESS );
	}
	
	public boolean hasBaseAddress() throws PropertyException, DebugException {
		return properties.contains( BASE_ADDRESS );
	}
	
	public boolean hasRanges() throws PropertyException, DebugException {
		return properties.contains( RANGES );
	}

	public IAddress getAddress() throws PropertyException, DebugException {
		return properties.getProperty( ADDRESS );
	}
	
	public IAddress getBaseAddress() throws PropertyException, DebugException {
		return properties.getProperty( BASE_ADDRESS );
	}

	public List<IAddressRange> getRanges() throws PropertyException, DebugException {
		return properties.getProperty( RANGES );
	}

	@Override
	public String toString() {
		return name;
	}
}
