/*
 * Adapts an InternalPlatform to the core definition interface. Register and memory map queries go
 * to the platform, and the descriptive properties return fixed values, mostly null. The platform
 * given to the constructor is held and queried on every call.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.ICoreDefinition;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * Minimal {@link ICoreDefinition} which takes its registers and memory map
 * from a platform and leaves the other properties unset.
 */
class ObsoleteCoreImplementation implements ICoreDefinition {

    @NonNull
    private InternalPlatform platform;

    public ObsoleteCoreImplementation(InternalPlatform platform) {
        this.platform = platform;
    }

    @Override
    public List<IRegister> getRegisters() throws ConfigDatabaseException {
        return platform.getRegisters();
    }

    @Override
    public List<IRegisterList> getRegisterLists() throws ConfigDatabaseException {
        // Returns null rather than an empty list when the platform has no register list, so
        // callers must check for null.
        if (platform.getRegisterList() == null) {
            return null;
        }
        return platform.getRegisterList().getRegisterLists();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getCanonicalName() {
        return null;
    }

    @Override
    public IArchitecture getArchitecture() {
        // Always reports the unknown ARM architecture, whatever the platform.
        return ARMArchitectures.ARM_UNKNOWN;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getInternalName() {
        return null;
    }

    @Override
    public IMemoryMap getMemoryMap() {
        // Asks the platform for the map under an empty name; if that lookup throws, null is
        // returned instead of the exception.
        try {
            return platform.getMemoryMap(""); //$NON-NLS-1$
        } catch (ConfigDatabaseException e) {
            return null;
        }
    }

    @Override
    public Series getSeries() {
        return null;
    }

    /**
     * The address spaces are discarded, so this call has no effect on any getter.
     */
    @Override
    public void setAddressSpaces(Set<IAddressSpace> addressSpaces) {
        // ignored
    }

    @Override
    public String getFilter() {
        // Returns an empty filter rather than null, unlike the other string properties.
        return ""; //$NON-NLS-1$
    }

    @Override
    public boolean isReplaceable() {
        return false;
    }

    @Override
    public String getTaxonomyId() {
        return null;
    }

    @Override
    public String getDescription(String lang) throws ConfigDatabaseException {
        return null;
    }

    @Override
    public URL getImage() {
        return null;
    }
}
