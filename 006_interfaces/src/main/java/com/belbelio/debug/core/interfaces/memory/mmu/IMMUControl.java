package com.belbelio.debug.core.interfaces.memory.mmu;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * MMU control interface.
 */
public interface IMMUControl {

    /**
     * Resolve the physical address for a given virtual address
     * @param context to operate on.
     * @param virtual address to map.
     * @return physical address.
     * @throws DebugException
     */
    IAddress resolvePhysicalAddress(IExecutionContext context, IAddress virtual) throws DebugException;

    /**
     * Dump the translation tables.
     * @param context to use.
     * @return the list of translation tables. Never null.
     * @throws DebugException
     */
    List<TranslationTable> dumpTranslationTables(IExecutionContext context) throws DebugException;

    /**
     * @param context The {@link IExecutionContext} that represents the state of the MMU of interest.
     * @return return whether MMU is enabled or not.
     * @throws DebugException
     */
    boolean isMMUEnabled(final IExecutionContext context) throws DebugException;

    /**
     * Enable MMU. If MMU is already enabled, nothing happens.
     *
     * @param context The {@link IExecutionContext} that represents the state of the MMU to be enabled.
     * @throws DebugException
     */
    void enableMMU(final IExecutionContext context) throws DebugException;

    /**
     * Disable MMU. If MMU is already disabled, nothing happens.
     *
     * @param context The {@link IExecutionContext} that represents the state of the MMU to be disabled.
     * @throws DebugException
     */
    void disableMMU(final IExecutionContext context) throws DebugException;

}
