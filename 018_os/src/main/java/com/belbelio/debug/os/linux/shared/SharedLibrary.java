/*
 * Describes one Linux shared library by its name and base address, along with a loaded flag, the
 * address ranges it occupies while loaded, and an optional local path. setLoaded and setUnloaded
 * switch the state, and getRanges only answers while the library is loaded.
 */
package com.belbelio.debug.os.linux.shared;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base Linux library implementation
 */
public class SharedLibrary implements IDynamicLibrary {

    private final String name;
    private final IAddress baseAddress;
    /**
     * This is null until setLoaded runs and again after setUnloaded, so read it only through
     * getRanges, which checks loaded first.
     */
    private List<IAddressRange> ranges;
    private boolean loaded;
    private IPathString localPath;

    public SharedLibrary(final String name, @Nonnull final IAddress baseAddress) {
        this.name = name;
        this.baseAddress = baseAddress;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IAddress getBaseAddress() {
        return baseAddress;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void setLoaded(final List<IAddressRange> ranges) {
        loaded = true;
        // Copying before wrapping keeps later changes to the caller's list out of this object, and
        // callers of getRanges cannot modify the result.
        this.ranges = Collections.unmodifiableList(new ArrayList<>(ranges));
    }

    @Override
    public void setUnloaded() {
        loaded = false;
        ranges = null;
    }

    @Override
    public List<IAddressRange> getRanges() throws IllegalStateException {
        if (loaded) {
            return ranges;
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof SharedLibrary) {
            // The superclass is Object, so equality is identity: two instances with the same name
            // and base address are still unequal, and hashCode matches that.
            return super.equals(obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        // String.valueOf turns a null name into "null" instead of throwing, giving for example
        // "null @ " followed by the address.
        return new StringBuilder(String.valueOf(name)).append(" @ ").append(baseAddress).toString();
    }

    @Override
    public IPathString getLocalPathName() {
        return localPath;
    }

    @Override
    public void setLocalPathName(final IPathString localPath) {
        this.localPath = localPath;
    }
}
