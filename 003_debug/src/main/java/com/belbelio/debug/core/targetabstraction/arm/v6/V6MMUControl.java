/*
 * Exposes MMU control for an ARMv6 core by reading and rewriting the MMU enable bit of the CP15
 * control register for a given execution context. The constructor registers three event handlers
 * on the connection's event manager, and each one empties the per-context map of parsed
 * translation tables. Those events are register writes, core resets and execution state changes.
 * Virtual-to-physical resolution and translation table dumps are not provided here; both always
 * throw FeatureNotSupportedException.
 */
package com.belbelio.debug.core.targetabstraction.arm.v6;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventHandler;
import com.belbelio.debug.core.interfaces.events.RegisterWriteEvent;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTable;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.core.targetabstraction.arm.registers.CP15RegisterNames;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V6MMUControl implements IMMUControl {

    // Members
    private IConnection connection;
    /**
     * Bit 0 of the CP15 control register is treated as the MMU enable flag; for example, a
     * register value of 0x5 reads as enabled and 0x4 as disabled.
     */
    private static final int MMU_SET_MASK = 0x1; // 1 bit

    /**
     * This map holds translation tables already parsed
     */
    protected final Map<IExecutionContext, List<TranslationTable>> translationTable = new HashMap<IExecutionContext, List<TranslationTable>>();

    /**
     * Constructor
     * 
     * @param connection
     * @throws DebugException
     */
    public V6MMUControl(IConnection connection) throws DebugException {
        this.connection = connection;

        // Each handler returns suppressEvent unchanged, so emptying the cache never changes
        // whether the event is passed on.
        connection.getEventManager().addEventHandler(RegisterWriteEvent.class, new IEventHandler<RegisterWriteEvent>() {
            /**
             * If a register has been modified we need to clear the entire translation table cache
             */
            @Override
            public boolean handleEvent(RegisterWriteEvent event, boolean suppressEvent) {
                translationTable.clear();
                return suppressEvent;
            }
        });
        connection.getEventManager().addEventHandler(ResetEvent.class, new IEventHandler<ResetEvent>() {
            /**
             * When the core is reset, the state of the MMU is undetermined as is the content of the memory. So let's clear the list of parsed tables
             */
            @Override
            public boolean handleEvent(ResetEvent event, boolean suppressEvent) throws DebugException {
                translationTable.clear();
                return suppressEvent;
            }
        });
        // This runs on every execution state change, not only on resume, so any halt or run
        // transition also discards the cached tables.
        connection.getEventManager().addEventHandler(ExecutionStateChangedEvent.class, new IEventHandler<ExecutionStateChangedEvent>() {
            /**
             * If the core has just resume then the content of the memory may have changed. Let's clear the list of parsed tables
             */
            @Override
            public boolean handleEvent(ExecutionStateChangedEvent event, boolean suppressEvent) throws DebugException {
                translationTable.clear();
                return suppressEvent;
            }
        });
    }

    /****************************************
     * IMMUControl API
     ****************************************/

    @Override
    public boolean isMMUEnabled(IExecutionContext execContext) throws DebugException {
        IRegister CP15ControlReg = connection.getRegisterContext(execContext).findRegister(CP15RegisterNames.CP15_CONTROL);
        long value = CP15ControlReg.getValueAsLong(execContext);
        // Only bit 0 is tested and all other control bits are ignored.
        if ((value & MMU_SET_MASK) == MMU_SET_MASK) {
            return true;
        }
        return false;
    }

    @Override
    public void enableMMU(IExecutionContext execContext) throws DebugException {
        IRegister CP15ControlReg = connection.getRegisterContext(execContext).findRegister(CP15RegisterNames.CP15_CONTROL);
        long value = CP15ControlReg.getValueAsLong(execContext);
        // Read-modify-write keeps every other control bit as it was; for example, 0x4 is written
        // back as 0x5, and a value that already has bit 0 set is written back unchanged.
        value |= MMU_SET_MASK;
        CP15ControlReg.setValueAsLong(execContext, value);
    }

    @Override
    public void disableMMU(IExecutionContext execContext) throws DebugException {
        IRegister CP15ControlReg = connection.getRegisterContext(execContext).findRegister(CP15RegisterNames.CP15_CONTROL);
        long value = CP15ControlReg.getValueAsLong(execContext);
        // ~MMU_SET_MASK is the int -2, which widens to a long with all bits set except bit 0, so
        // only the enable bit is cleared; for example, 0x5 becomes 0x4.
        value &= ~MMU_SET_MASK;
        CP15ControlReg.setValueAsLong(execContext, value);
    }

    @Override
    public IAddress resolvePhysicalAddress(IExecutionContext execContext, IAddress virtualAddress) throws DebugException {
        // Callers must be ready for FeatureNotSupportedException, since this core type never
        // translates addresses here.
        throw new FeatureNotSupportedException(Messages.NO_SUPPORT_ARMV6DUMP_RESOLVE_VIRT_TO_PHYS);
    }

    @Override
    public List<TranslationTable> dumpTranslationTables(IExecutionContext execContext) throws DebugException {
        // This always throws without reading or adding to the translationTable cache, so callers
        // get no tables from this class.
        throw new FeatureNotSupportedException(Messages.NO_SUPPORT_ARMV6DUMP_TRANSLATION_TABLE);
    }
}
