package com.belbelio.debug.service.dynamicobjects;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.IDebugServiceProvider;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The Dynamic Objects Service provides an API to access the linker objects from the target.
 */
@Nonnull
public interface IDynamicObjectService extends IDebugServiceProvider {

    /**
     * Lists the dynamic objects that are loaded in the target's address space.
     * @return the list of dynamic objects loaded in memory
     * @throws DebugException target execution problems
     */
    List<IDynamicObject> listDynamicObjects() throws DebugException;
    /**
     * Loads symbols of the provided dynamic object in the debugger.
     *
     * @param object the dynamic object to load symbols for
     * @param hostPath an alternate path to load symbols from, if different from the one provided
     *                 by the object
     * @throws DebugException if symbols could not be loaded
     */
    void loadSymbols(IDynamicObject object, @Nullable String hostPath) throws DebugException;

    /**
     * Unloads symbols of the provided dynamic object from the debugger.
     *
     * @param object the dynamic object to unload symbols for
     * @throws DebugException if symbols could not be unloaded
     */
    void unloadSymbols(IDynamicObject object) throws DebugException;
}
