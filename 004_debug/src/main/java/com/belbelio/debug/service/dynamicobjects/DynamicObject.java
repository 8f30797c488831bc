/*
 * Wraps an engine-provided dynamic object in an immutable snapshot for the service layer. The
 * constructor copies the name, base address, load flag and local path once, and tags the result
 * with a kind that the caller chooses. Identity rests on name and address alone, so lists taken at
 * different times can be compared entry by entry.
 */
package com.belbelio.debug.service.dynamicobjects;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.files.IPathString;

public class DynamicObject implements IDynamicObject {
    private final String name;
    private final IAddress address;
    private final boolean isLoaded;
    private final String hostPath;
    private final ObjectKind kind;

    /**
     * Create a dynamic object from the object provided by the engine.
     *
     * @param engineObj the object provided by the Core API
     * @param kind the object type
     */
    public DynamicObject(com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObject engineObj, ObjectKind kind) {
        this.name = engineObj.getName();
        this.address = engineObj.getBaseAddress();
        this.isLoaded = engineObj.isLoaded();
        this.kind = kind;

        IPathString enginePath = engineObj.getLocalPathName();
        // The engine path is turned into a plain string, and an unknown path stays null; the
        // service's loadSymbols and unloadSymbols treat null as having no image.
        this.hostPath = enginePath == null ? null : enginePath.toString();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public IAddress getAddress() {
        return this.address;
    }

    @Override
    public boolean hasLoadedSymbols() {
        return this.isLoaded;
    }

    @Override
    public String getHostPath() {
        return this.hostPath;
    }

    @Override
    public ObjectKind getKind() {
        return this.kind;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Only the fields that equals compares go into the hash, so load state, path and kind
        // never change it.
        result = 31 * result + this.name.hashCode();
        result = 31 * result + this.address.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any IDynamicObject implementation with the same name and address counts as equal, even
        // if its load state or path differs.
        if (!(obj instanceof IDynamicObject)) {
            return false;
        }
        IDynamicObject dynamicObject = (IDynamicObject)obj;
        if (dynamicObject.getName().equals(this.name) && dynamicObject.getAddress().equals(this.address)) {
            return true;
        } else {
            return false;
        }
    }
}
