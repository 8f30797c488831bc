package com.belbelio.debug.service.dynamicobjects;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Provides an abstraction of a dynamically linked/loadable object such as a shared library or
 * a kernel module.
 *
 */
public interface IDynamicObject {

    /**
     * The kind is set by the listing service for every object it creates, not read from each
     * target object.
     */
    enum ObjectKind {
        /** Linux (like) kernel module. */
        LINUX_KERNEL_MODULE,
        /** An ELF shared library. */
        LINUX_SHARED_LIBRARY
    }

    /**
     * Returns the name of the image.
     * @return the name of the image
     */
    @NonNull String getName();

    /**
     * Returns the runtime base address of the object.
     * @return the object address
     */
    @NonNull IAddress getAddress();

    /**
     * Returns whether the debugger has loaded symbols to the target object.
     * @return boolean indication for loaded symbols
     */
    boolean hasLoadedSymbols();

    /**
     * Returns the host-native path to the image file.
     * @return the host path to the image file, or {@code null} if unknown
     */
    String getHostPath();

    /**
     * Returns the kind of object that this is.
     * @return the kind of object that this is
     */
    @NonNull ObjectKind getKind();
}
