/*
 * Holds what the debugger keeps for one kernel module: the name and base address fixed at
 * construction, section addresses added one at a time, and whether symbols are loaded along with
 * the address ranges they cover. setLoaded and setUnloaded change the loaded flag and the ranges
 * together, so ranges are null whenever the module is unloaded or has never been loaded.
 */
package com.belbelio.debug.os.linuxkernel.modules;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Kernel module descriptor class.
 */
public class OSModule implements IOSModule
{
	private String name;
	private IAddress address;
	private IPathString localPathName;
	/**
	 * Section name to load address; adding the same name again replaces its earlier address.
	 */
	private Map<String,IAddress> sections = new HashMap<String,IAddress>();
	private boolean symbolsLoaded = false;
	private List<IAddressRange> ranges;
	private IAddressRange moduleRange;
	
	
	public OSModule( @Nonnull String name, @Nonnull IAddress baseAddress)
	{
		this.name = name;
		address = baseAddress;
	}
	
	@Override
	public void addSection(String sectName, IAddress sectAddress)
	{
		sections.put( sectName, sectAddress );
	}
	
	@Override
	public IAddress getBaseAddress() {
		return address;
	}
	
	@Override
	public String getName() { return name; }

	@Override
	public Map<String, IAddress> getSections() {
		// Returns the live map rather than a copy, so changes a caller makes reach this module.
		return sections;
	}

	@Override
	public boolean isLoaded() { return symbolsLoaded; }
	
	@Override
	public void setLoaded(List<IAddressRange> ranges) { symbolsLoaded = true; this.ranges = ranges; }
	
	@Override
	public void setUnloaded() { symbolsLoaded = false; ranges = null; }
	
	/**
	 * Obtain the ranges occupied by this module.
	 */
	public List<IAddressRange> getRanges() throws IllegalStateException {
		return ranges;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IOSModule) {
			// The superclass is Object, so only this same instance is equal; another IOSModule
			// with the same name is not.
			return super.equals(obj);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	@Override
	public String toString() {
		return name + " @ " + address; //$NON-NLS-1$
	}

	@Override
	public IPathString getLocalPathName() {
		return localPathName;
	}

	@Override
	public void setLocalPathName(IPathString localPath) {
		localPathName = localPath;
	}

	public IAddressRange getModuleRange() {
		return moduleRange;
	}

	@Override
	public void setModuleRange(IAddressRange moduleRange) {
		this.moduleRange = moduleRange;
	}
}
