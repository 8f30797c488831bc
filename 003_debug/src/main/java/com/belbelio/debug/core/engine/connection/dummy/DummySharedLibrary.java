/*
 * Models a dynamic library for the dummy connection. Identity comes from the file name handed to
 * the superclass, while the base address and display name are fixed at construction. Load state
 * changes through setLoaded, which also stores the address ranges, and through setUnloaded, which
 * clears them.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.files.FileName;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibrary;

import java.util.List;

@SuppressWarnings("serial")
public class DummySharedLibrary extends FileName implements IDynamicLibrary {

	private IAddress baseAddress;
	private String name; 
	private List<IAddressRange> ranges;
	private boolean loaded;

	public DummySharedLibrary(IAddress base, String name, String file) {
		super(file);
		this.name = name;
		baseAddress = base;
		loaded  = false;
	}
		
	@Override
	public IAddress getBaseAddress() {
		return baseAddress;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<IAddressRange> getRanges() throws IllegalStateException{
		// Null until setLoaded has been called, and null again after setUnloaded.
		return ranges;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(List<IAddressRange> ranges) {
		this.ranges = ranges;
		loaded = true;		
	}

	public void setUnloaded() {
		ranges = null;
		loaded = false;		
	}


	@Override
	public boolean equals(Object obj) {
		// Both objects must be of this type, and the file-name comparison then decides; hashCode
		// uses the same superclass hash, so equal libraries hash alike.
		if (! (obj instanceof DummySharedLibrary)) return false;
		
		return super.equals(obj);
	}

	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
}
