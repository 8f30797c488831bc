/*
 * Maps one user breakpoint onto one underlying breakpoint at a single address and adds a skip mode
 * on top of the user's enable state. The constructor asks the underlying breakpoint to report
 * enable and disable changes. initialise then links it back to the user breakpoint and selects the
 * address and instruction-set conditions. While skipped, enable and disable only record the wanted
 * state and send a change event, and unskip applies that state. Enabling with no address type
 * selected picks a software or hardware execution condition from the address's memory properties,
 * and a failed automatic software enable may fall back to hardware.
 */
package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointChangedEvent;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to implement a breakpoint exposed to the user. There is a one to one mapping between
 * UserBreakpoint and Breakpoint.
 *
 */
public class UserAddressBreakpoint implements IUserAddressBreakpoint
{
    private static final Log log = LogFactory.getLog(UserAddressBreakpoint.class);

    /**
     * The underlying breakpoint whose conditions and enable state every operation here drives.
     */
    private IBreakpoint internalBreakpoint;

    private IAddress address;

    private IUserBreakpoint userBreakpoint;

    /**
     * The state the user last asked for; it starts false, is set only by enable and disable, and
     * is read by isEnabled while skipped and by unskip.
     */
    private boolean userEnabled;

    /**
     * True while skip mode holds the underlying breakpoint disabled regardless of userEnabled.
     */
    private boolean skipped;

    /**
     * Constructor.
     *
     * @param internalBreakpoint The breakpoint to map too.
     * @param address The address of the breakpoint
     * @param userBreakpoint The user breakpoint associated with this mapping.
     * @throws PropertyException if the internal breakpoint does not support the notify on enable and disable breakpoint property.
     */
    public UserAddressBreakpoint(IBreakpoint internalBreakpoint, IAddress address, IUserBreakpoint userBreakpoint) throws PropertyException
    {
        this.internalBreakpoint = internalBreakpoint;
        this.address = address;
        this.userBreakpoint = userBreakpoint;

        // Throws PropertyException if the underlying breakpoint does not support this property, so
        // no mapping is built.
        internalBreakpoint.getBreakpointProperties().setNotifyOnEnableDisable(true);
    }

    @Override
    public IAddress getAddress()
    {
        return address;
    }

    @Override
    public IBreakpoint getInternalBreakpoint()
    {
        return internalBreakpoint;
    }

    public IUserBreakpoint getUserBreakpoint()
    {
        return userBreakpoint;
    }

    public void initialise(IExecutionContext execContext, @NonNull List<PropertyKey<IAddress>> conditions, IInstructionSet instSet)
                    throws DebugException
    {
        // Lets the underlying breakpoint reach the user breakpoint it serves.
        internalBreakpoint.getBreakpointProperties().setUserBreakpoint(userBreakpoint);

        /*
         * Select the requested address conditions and the instruction set.
         */
        ArrayList<IBreakpointCondition<?>> selectedConds = new ArrayList<IBreakpointCondition<?>>();
        if (conditions != null)
        {
            // Each requested key is looked up among the underlying breakpoint's available
            // conditions and given this mapping's address.
            for (PropertyKey<IAddress> cond : conditions)
            {
                IBreakpointCondition<IAddress> bpCond = internalBreakpoint.findAvailableCondition(cond);
                bpCond.setValue(address);
                selectedConds.add(bpCond);
            }
        }

        // The instruction-set condition is added only when a set is given and the underlying
        // breakpoint offers that condition.
        if (instSet != null)
        {
            IBreakpointCondition<IInstructionSet> instCond = internalBreakpoint.findAvailableCondition(BreakpointConditions.INSTRUCTION_SET);
            if (instCond != null)
            {
                instCond.setValue(instSet);
                selectedConds.add(instCond);
            }
        }

        // All chosen conditions are selected in one call; the list is empty when both conditions
        // and instSet are null.
        internalBreakpoint.selectConditions(execContext, selectedConds);
    }

    @Override
    public boolean isEnabled() throws DebugException
    {
        // While skipped, the underlying breakpoint is disabled, so the user's wish is reported
        // instead; after enable and then skip this returns true.
        return skipped ? userEnabled : internalBreakpoint.isEnabled();
    }

    @Override
    public void disable(IConnection connection, IExecutionContext execContext) throws DebugException
    {
        userEnabled = false;
        // In skip mode the target is left untouched and only listeners are told; unskip applies
        // the stored flag later.
        if (skipped)
        {
            connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, getUserBreakpoint()));
        }
        else
        {
            disableInternalBreakpoint(execContext);
        }
    }

    @Override
    public void enable(IConnection connection, IExecutionContext execContext) throws DebugException
    {
        userEnabled = true;

        if (skipped)
        {
            connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, getUserBreakpoint()));
        }
        else
        {
            enableInternalBreakpoint(connection, execContext);
        }
    }

    public boolean isSkipped()
    {
        return skipped;
    }

    @Override
    public void skip(IConnection connection, IExecutionContext execContext) throws DebugException
    {
        if (skipped)
        {
            return;
        }

        // Runs while skipped is still false, so isEnabled reads the underlying breakpoint; setting
        // skipped first would make it read userEnabled instead.
        if (isEnabled())
        {
            disableInternalBreakpoint(execContext);
        }

        skipped = true;
    }

    @Override
    public void unskip(IConnection connection, IExecutionContext execContext) throws DebugException
    {
        if (!skipped)
        {
            return;
        }

        skipped = false;

        // A breakpoint disabled during skip mode stays disabled after unskip.
        if (userEnabled)
        {
            enableInternalBreakpoint(connection, execContext);
        }
    }

    private void enableInternalBreakpoint(IConnection connection, IExecutionContext execContext) throws DebugException
    {
        boolean typeSelected = false;

        // True if any of the five address-type conditions is already selected, for example by
        // initialise; otherwise a type is chosen below.
        typeSelected |= internalBreakpoint.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS) != null;
        typeSelected |= internalBreakpoint.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS) != null;
        typeSelected |= internalBreakpoint.findSelectedCondition(BreakpointConditions.DATA_ACCESS_ADDRESS) != null;
        typeSelected |= internalBreakpoint.findSelectedCondition(BreakpointConditions.DATA_READ_ADDRESS) != null;
        typeSelected |= internalBreakpoint.findSelectedCondition(BreakpointConditions.DATA_WRITE_ADDRESS) != null;

        if (!typeSelected)
        {
            // no breakpoint type chosen yet, pick one from the memory access properties of the address
            IMemoryManager memManager = connection.getMemoryContext().getMemoryManager();
            MemoryTableProperties prop = memManager.getProperties(address);
            // Memory that is both readable and writable prefers a software execution breakpoint,
            // then hardware, and otherwise fails; other memory can only take hardware.
            if (prop.hasReadAccess() && prop.getReadAccess() && prop.hasWriteAccess() && prop.getWriteAccess())
            {
                if (prop.hasSoftwareBreakpointAccess() && prop.getSoftwareBreakpointAccess())
                {
                    List<IBreakpointCondition<?>> conds = new ArrayList<IBreakpointCondition<?>>();
                    setBreakpointCondition(execContext, internalBreakpoint, BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS, address);
                    internalBreakpoint.selectConditions(execContext, conds);
                }
                else if (prop.hasHardwareBreakpointAccess() && prop.getHardwareBreakpointAccess())
                {
                    setBreakpointCondition(execContext, internalBreakpoint, BreakpointConditions.HARDWARE_EXECUTION_ADDRESS, address);
                }
                else
                {
                    throw new BreakpointException(Messages.UNABLE_TO_SET_SW_BREAK_MAP_VOLIATE.format(address));
                }
            }
            else
            {
                if (prop.hasHardwareBreakpointAccess() && prop.getHardwareBreakpointAccess())
                {
                    setBreakpointCondition(execContext, internalBreakpoint, BreakpointConditions.HARDWARE_EXECUTION_ADDRESS, address);
                }
                else
                {
                    throw new BreakpointException(Messages.UNABLE_TO_SET_HW_BREAK_MAP_VOLIATE.format(address));
                }
            }
        }

        try
        {
            internalBreakpoint.enable(execContext);
        }
        catch (DebugException de)
        {
            // The original error is rethrown when the caller chose the type, when hardware is
            // already selected, or when hardware is not offered. Only an automatic non-hardware
            // choice gets the fallback.
            if (typeSelected
                          || internalBreakpoint.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS) != null
                          || internalBreakpoint.findAvailableCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS) == null)
            {
                throw de;
            }
            else
            {
                // The fallback returns false when the address's memory forbids hardware
                // breakpoints, and the first error is then rethrown.
                if (!attemptAutoHardwareFallback(connection, execContext, internalBreakpoint, address))
                {
                    throw de;
                }
            }
        }
    }

    private void disableInternalBreakpoint(IExecutionContext execContext) throws DebugException
    {
        internalBreakpoint.disable(execContext);
    }

    private void setBreakpointCondition(IExecutionContext execContext, IBreakpoint bp, PropertyKey<IAddress> key, IAddress address) throws DebugException
    {
        // If the key is not offered, nothing is selected and no error is raised.
        IBreakpointCondition<IAddress> cond = bp.findAvailableCondition(key);
        if (cond != null)
        {
            cond.setValue(address);
            List<IBreakpointCondition<?>> conds = new ArrayList<IBreakpointCondition<?>>();
            conds.add(cond);
            bp.selectConditions(execContext, conds);
        }
    }

    private boolean attemptAutoHardwareFallback(IConnection connection, IExecutionContext execContext, IBreakpoint bp, IAddress address) throws DebugException
    {
        IMemoryManager memManager = connection.getMemoryContext().getMemoryManager();
        // The memory properties are read again, because the fallback decides from hardware access
        // alone.
        MemoryTableProperties prop = memManager.getProperties(address);

        if (prop.hasHardwareBreakpointAccess() && prop.getHardwareBreakpointAccess())
        {
            log.info(Messages.UNABLE_TO_SET_BP_FALLING_BACK);
            /* drop the software condition */
            List<IBreakpointCondition<?>> conds = new ArrayList<IBreakpointCondition<?>>();
            // The software condition is swapped for a hardware one and enable is tried again; an
            // error from that second enable propagates to the caller.
            conds.add(bp.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS));
            bp.deselectConditions(execContext, conds);
            /* set hw bp */
            setBreakpointCondition(execContext, bp, BreakpointConditions.HARDWARE_EXECUTION_ADDRESS, address);
            bp.enable(execContext);

            return true;
        }
        return false;
    }

}
