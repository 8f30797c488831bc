package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.files.IPathString;

import java.util.List;

/**
 * Common base of IDynamicLibrary and IOSModule, and the bound for IDynamicObjectControl's object
 * type. Load state is driven by setLoaded and setUnloaded. getRanges is only meaningful while
 * isLoaded is true and may throw IllegalStateException otherwise.
 */
public interface IDynamicObject {

    /**
     * @return the name of the dynamic object e.g. hello.axf
     */
    String getName();

    /**
     * @return base address of the object
     */
    IAddress getBaseAddress();

    /**
     * Dynamic objects like shared libraries may be queried from an
     * operating system for their current base address. It is at this
     * time, the dynamic {@link IDynamicLibrary} relatively located to
     * that of the loaded address.
     * @return  <code>true</code> if the object is loaded
     */
    boolean isLoaded();

    /**
     * Dynamic objects such as a shared library maybe loaded and unloaded
     * multiple times. This used to update the known location of the
     * library such that symbols and source may be resolved correctly.
     * @param ranges    of the library
     */
    void setLoaded(List<IAddressRange> ranges);

    /**
     * Library section may be managed independently, hence it is very important
     * that all library sections have a virtual mapping and that each section
     * can be resolved individually on a per section baseline
     */
    void setUnloaded();

    /**
     * This method will provide, where possible, the list of section address ranges
     * that have been loaded. It relies on {@link #isLoaded()} to be
     * <code>true</code>.
     * @return  a {@link List} of address ranges for each section, can return <code>null</code>
     * @throws  IllegalStateException if library section ranges is not known.
     */
    List<IAddressRange> getRanges() throws IllegalStateException;

    /**
     * Shared libraries originate in a file system and this method makes this location visible to
     * the user. It should return the last known path that the library has been loaded from, can
     * be <code>null</code> if the object is not found, hence required to be located by the
     * user subsequently. For example, if path does not exist in the target environment. It
     * will be marked as <code>null</code> to depict that,
     * @return absolute path of the local system that the library was loaded from
     */
    IPathString getLocalPathName();

    /**
     * Counterpart of getLocalPathName. Per that method's contract, a null path means the object
     * was not found locally and must be located by the user later.
     */
    void setLocalPathName(IPathString iPathString);

}
