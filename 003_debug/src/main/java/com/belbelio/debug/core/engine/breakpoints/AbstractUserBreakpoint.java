/*
 * A user-level breakpoint that stands for one or more address-level target breakpoints on a debug
 * connection. User settings (enable state, condition, ignore count, execution contexts, VM ID,
 * data length, parameters, script) are recorded while the breakpoint is deferred. initialise or
 * initialiseBreakpoints then wraps target breakpoints in UserAddressBreakpoint objects and replays
 * every stored setting onto them. Most setters store the value, push it to the underlying
 * breakpoints only when not deferred, then send a UserBreakpointChangedEvent. Enable, disable and
 * skip go through performBreakpointAction, which reverses partial work when one target breakpoint
 * fails.
 */
package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.connection.runcontrol.ExecutionContextBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.AggregateBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointProperties;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointParameter;
import com.belbelio.debug.core.interfaces.breakpoints.StopFilterPriorities;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointChangedEvent;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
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
import com.belbelio.math.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractUserBreakpoint implements IUserBreakpoint
{
    /**
     * One wrapper per resolved address; only initialise, initialiseBreakpoints and
     * deleteUnderlyingBreakpoint add to or remove from this list.
     */
    private final List<IUserAddressBreakpoint> underlyingBreakpoints;
    /**
     * Holds settings such as execution contexts, VM ID, data length and the temporary flag, so
     * they survive while deferred and can be replayed at initialise.
     */
    private UserBreakpointProperties properties = new UserBreakpointProperties();
    private final IUserBreakpointLocation breakLoc;
    private final IInstructionSet instructionSet;
    /**
     * Address condition keys used to build target breakpoints; null when built from existing
     * breakpoints, which skips the memory-map checks in initialise and makes isSuitableForVMID
     * return false.
     */
    private final List<PropertyKey<IAddress>> addressConditions;
    private final List<IUserBreakpointParameter<?>> parameters;
    private String scriptName;
    /**
     * True until initialise creates at least one underlying breakpoint; while true, setters only
     * record their values.
     */
    private boolean deferred;
    private boolean skipped;
    /**
     * The enable state the user asked for; applied to target breakpoints at initialise and
     * returned by isEnabled while deferred.
     */
    private boolean isUserEnabled;
    /**
     * Null means no ignore count; the same instance is added to the stop filter of every
     * underlying breakpoint.
     */
    private IgnoreCountFilter ignoreCountFilter;
    /**
     * Null means no condition; like the ignore filter, one instance is shared by all underlying
     * stop filters.
     */
    private ConditionStopFilter conditionFilter;
    private long creationTime;
    private List<String> scriptArgs;

    /**
     * Address conditions that allow a VM ID: the three data watch conditions and hardware
     * execution, so a software execution condition rules a VM ID out.
     */
    private static final Set<PropertyKey<IAddress>> VMID_SUITABLE_CONDITIONS = Sets.makeSet(BreakpointConditions.DATA_ACCESS_ADDRESS,
            BreakpointConditions.DATA_READ_ADDRESS, BreakpointConditions.DATA_WRITE_ADDRESS, BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);

    /**
     * Starts deferred and user-disabled with no underlying breakpoints; initialise later turns a
     * set of addresses into target breakpoints.
     */
    AbstractUserBreakpoint(IUserBreakpointLocation breakLoc, IInstructionSet instructionSet, List<PropertyKey<IAddress>> conditions)
        throws BreakpointException, DebugException
    {
        this.breakLoc = breakLoc;
        this.instructionSet = instructionSet;
        this.addressConditions = conditions;
        this.deferred = true;
        this.isUserEnabled = false; // by default a new breakpoint isnt enabled.
        underlyingBreakpoints = new ArrayList<IUserAddressBreakpoint>();
        scriptName = ""; // make scriptname not null by default

        this.creationTime = System.currentTimeMillis();

        this.parameters = new ArrayList<IUserBreakpointParameter<?>>();
    }

    /**
     * Used when target breakpoints already exist; no address conditions or instruction set are
     * kept, and the breakpoints are handed over later through initialiseBreakpoints.
     */
    AbstractUserBreakpoint(IUserBreakpointLocation breakLoc, Set<IBreakpoint> breakpoints) throws BreakpointException, DebugException
    {
        this.breakLoc = breakLoc;
        this.instructionSet = null;
        this.addressConditions = null;
        this.deferred = true;
        this.isUserEnabled = false; // by default a new breakpoint isnt enabled.
        underlyingBreakpoints = new ArrayList<IUserAddressBreakpoint>();
        scriptName = ""; // make scriptname not null by default

        this.creationTime = System.currentTimeMillis();

        this.parameters = new ArrayList<IUserBreakpointParameter<?>>();
    }

    /**
     * Reconciles the underlying list with addrs: checks memory-map permissions, keeps breakpoints
     * whose address is still wanted, deletes the others, creates breakpoints for the new
     * addresses, then replays stored settings. Example: with breakpoints at A and B and addrs {B,
     * C}, B is kept, A is deleted and one new breakpoint is made for C.
     */
    void initialise(IConnection connection, IExecutionContext execContext, Set<IAddress> addrs) throws DebugException
    {
        // Copied so that removing already-present addresses below leaves the caller's set
        // unchanged.
        addrs = new HashSet<IAddress>(addrs);

        IMemoryManager memManager = connection.getMemoryContext().getMemoryManager();
        if (addressConditions != null)
        {
            for (IAddress addr : addrs)
            {
                // The check runs over every address before anything is created or deleted, so a
                // permission failure throws with the existing breakpoints untouched and the
                // deferred flag unchanged.
                MemoryTableProperties region = memManager.getProperties(addr);
                for (PropertyKey<IAddress> cond : addressConditions)
                {
                    if (cond == BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS)
                    {
                        // Fails when the region defines no software breakpoint access or defines
                        // it as not allowed; the hardware branch below works the same way.
                        if (!region.hasSoftwareBreakpointAccess() || !region.getSoftwareBreakpointAccess())
                        {
                            throw new BreakpointException(Messages.UNABLE_TO_SET_SW_BREAK_MAP_VOLIATE.format(addr));
                        }
                    }
                    else if (cond == BreakpointConditions.HARDWARE_EXECUTION_ADDRESS)
                    {
                        if (!region.hasHardwareBreakpointAccess() || !region.getHardwareBreakpointAccess())
                        {
                            throw new BreakpointException(Messages.UNABLE_TO_SET_HW_BREAK_MAP_VOLIATE.format(addr));
                        }
                    }
                }
            }
        }

        // Cleared before the rebuild and set back below if the list ends up empty.
        deferred = false;

        List<IUserAddressBreakpoint> toRemove = new ArrayList<IUserAddressBreakpoint>();

        // Addresses that already have a breakpoint, so no second breakpoint is created for them.
        Set<IAddress> alreadyPresent = new HashSet<IAddress>();
        for (int i = 0; i < underlyingBreakpoints.size(); ++i)
        {
            IUserAddressBreakpoint ubpa = underlyingBreakpoints.get(i);
            IAddress bpAddr = ubpa.getAddress();
            if (addrs.contains(bpAddr))
            {
                alreadyPresent.add(bpAddr);
            }
            else
            {
                toRemove.add(ubpa);
            }
        }

        // From here addrs holds only the addresses that still need a new breakpoint.
        addrs.removeAll(alreadyPresent);

        // Deleting after the scan rather than inside it, because deleteUnderlyingBreakpoint
        // removes from the same list the scan walks by index.
        for (IUserAddressBreakpoint uab : toRemove)
        {
            deleteUnderlyingBreakpoint(execContext, connection, uab);
        }

        IBreakpointControl bpControl = connection.getBreakpointControl();
        for (IAddress addr : addrs)
        {
            IBreakpoint bp = bpControl.createBreakpoint(execContext);
            // The wrapper joins the list before its own initialise call, so if that call throws
            // the entry stays in the list.
            UserAddressBreakpoint uabp = new UserAddressBreakpoint(bp, addr, this);
            underlyingBreakpoints.add(uabp);
            uabp.initialise(execContext, addressConditions, instructionSet);
        }

        // if we couldn't initialise any breakpoints, stay deferred
        if (underlyingBreakpoints.size() == 0)
        {
            deferred = true;
        }
        else
        {
            // set the internal conditions
            setConditionOnUnderlying();
            setIgnoreOnUnderlying();
            // The internal variant rewrites conditions and stop filters without sending an event;
            // the enable or disable call below sends one.
            setExecutionContextsInternal(execContext, getExecutionContexts());
            if (properties.contains(UserBreakpointProperties.VM_ID))
            {
            	setVMIDOnUnderlying(execContext, properties.getProperty(UserBreakpointProperties.VM_ID));
            }
            
            if(properties.contains(UserBreakpointProperties.DATA_LENGTH_BITS))
            {
            	setDataLengthOnUnderlying(execContext, properties.getProperty(UserBreakpointProperties.DATA_LENGTH_BITS));
            }
            
            for (IUserBreakpointParameter<?> parameter : listParameters())
            {
                setBreakParameterOnUnderlying(connection, execContext, parameter);
            }
            
            // enable and disable also send a UserBreakpointChangedEvent, so every successful
            // initialise ends with one.
            if (isUserEnabled)
            {
                enable(connection, execContext);
            }
            else
            {
                disable(connection, execContext);
            }
        }
    }

    /**
     * Adopts existing target breakpoints instead of creating them; a breakpoint with no selected
     * software or hardware execution address is skipped. This path replays condition, ignore
     * count, contexts, VM ID and enable state.
     */
    void initialiseBreakpoints(IConnection connection, IExecutionContext execContext, Set<IBreakpoint> breakpoints) throws DebugException
    {
        deferred = false;

        for (IBreakpoint bp : breakpoints)
        {
            IAddress addr = getBreakpointAddress(bp);
            if (addr != null)
            {
                UserAddressBreakpoint uabp = new UserAddressBreakpoint(bp, addr, this);
                underlyingBreakpoints.add(uabp);
                uabp.initialise(execContext, addressConditions, instructionSet);
            }
        }

        // if we couldn't initialise any breakpoints, stay deferred
        if (underlyingBreakpoints.size() == 0)
        {
            deferred = true;
        }
        else
        {
            // set the internal conditions
            setConditionOnUnderlying();
            setIgnoreOnUnderlying();
            // The public setter is used here, so the contexts are stored again and a change event
            // is sent before the enable or disable event.
            setExecutionContexts(connection, execContext, getExecutionContexts());
            if (properties.contains(UserBreakpointProperties.VM_ID))
            {
            	setVMIDOnUnderlying(execContext, properties.getProperty(UserBreakpointProperties.VM_ID));
            }
            if (isUserEnabled)
            {
                enable(connection, execContext);
            }
            else
            {
                disable(connection, execContext);
            }
        }
    }

    /**
     * Prefers the software execution address condition and falls back to the hardware one; returns
     * null when neither is selected.
     */
    private IAddress getBreakpointAddress(IBreakpoint bp) throws DebugException
    {
        IAddress address = null;
        IBreakpointCondition<IAddress> condition = bp.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
        if (condition == null)
        {
            condition = bp.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
        }

        if (condition != null)
        {
            address = condition.getValue();
        }

        return address;
    }

    /**
     * Empty while deferred even if the list has entries; otherwise a read-only view that reflects
     * later changes to the list.
     */
    @Override
    public List<IUserAddressBreakpoint> listUnderlyingBreakpoints()
    {
        if (isDeferred())
        {
            return Collections.emptyList();
        }
        else
        {
            return Collections.unmodifiableList(underlyingBreakpoints);
        }
    }

    /**
     * Applies the action to each underlying breakpoint in list order. If one throws, i is the
     * index that failed, so the undo loop reverses only entries 0 to i-1 and then rethrows the
     * original error. Example: with three breakpoints and ENABLE failing at index 2, indexes 0 and
     * 1 are disabled again. Errors during the undo are logged at debug level and do not stop it.
     */
    private void performBreakpointAction(IConnection connection, IExecutionContext execContext, BreakpointAction action) throws DebugException
    {
        DebugException e = null;
        int i = 0;
        try
        {
            for (i = 0; i < underlyingBreakpoints.size(); i++)
            {
                IUserAddressBreakpoint bp = underlyingBreakpoints.get(i);
                switch (action)
                {
                case ENABLE:
                    bp.enable(connection, execContext);
                    break;
                case DISABLE:
                    bp.disable(connection, execContext);
                    break;
                case SKIP:
                    bp.skip(connection, execContext);
                    break;
                default:
                    break;
                }
            }
        }
        catch (DebugException de)
        {
            e = de;
        }

        // apply the inverse action to breakpoints processed so far
        if (e != null)
        {
            for (int j = 0; j < i; j++)
            {
                try
                {
                    IUserAddressBreakpoint bp = underlyingBreakpoints.get(j);
                    switch (action)
                    {
                    case ENABLE:
                        bp.disable(connection, execContext);
                        break;
                    case DISABLE:
                        bp.enable(connection, execContext);
                        break;
                    case SKIP:
                        bp.unskip(connection, execContext);
                        break;
                    default:
                        break;
                    }
                }
                catch (DebugException de)
                {
                    Log log = LogFactory.getLog(UserBreakpoint.class);
                    if (log.isDebugEnabled())
                    {
                        log.debug("Failed to undo failed user-breakpoint action", de);
                    }
                }
            }
            throw e;
        }
    }

    /**
     * The wish is recorded even when deferred, so initialise can apply it later. If the action
     * throws, isUserEnabled keeps the new value and no event is sent.
     */
    public void disable(IConnection connection, IExecutionContext execContext) throws DebugException, BreakpointException
    {
        isUserEnabled = false;
        if (!deferred)
        {
            performBreakpointAction(connection, execContext, BreakpointAction.DISABLE);
        }

        connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));
    }

    /**
     * Mirrors disable: the flag is set first, target breakpoints are touched only when not
     * deferred, and the event follows on success.
     */
    public void enable(IConnection connection, IExecutionContext execContext) throws DebugException, BreakpointException
    {
        isUserEnabled = true;
        if (!deferred)
        {
            performBreakpointAction(connection, execContext, BreakpointAction.ENABLE);
        }

        connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));
    }

    /**
     * Once initialised, reports the target state: true if any underlying breakpoint is enabled,
     * false if the list is empty.
     */
    public boolean isEnabled() throws DebugException
    {
        if (deferred)
        {
            return isUserEnabled;
        }
        else
        {
            for (IUserAddressBreakpoint bp : underlyingBreakpoints)
            {
                if (bp.isEnabled())
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Null is treated as no contexts. The property is written after the internal call, because
     * that call reads the previous value to decide whether there is anything to clear.
     */
    public void setExecutionContexts(IConnection connection, IExecutionContext execContext, Collection<IExecutionContext> contexts)
        throws DebugException
    {
        if (contexts == null)
        {
            contexts = Collections.emptySet();
        }

        List<IExecutionContext> deferredContexts = new ArrayList<IExecutionContext>();
        deferredContexts.addAll(contexts);

        if (!deferred)
        {
            setExecutionContextsInternal(execContext, contexts);
        }

        properties.setProperty(UserBreakpointProperties.EXEC_CONTEXTS, deferredContexts);
        connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));
    }

    /**
     * Returns early when the old and new lists are both empty. It checks that every underlying
     * breakpoint supports EXEC_CONTEXTS before changing any of them. Then, for each breakpoint, it
     * drops the selected context condition, selects a new one when contexts is non-empty, and
     * makes sure a context stop filter is present.
     */
    private void setExecutionContextsInternal(IExecutionContext execContext, Collection<IExecutionContext> contexts)
        throws DebugException, PropertyException, BreakpointException
    {
        {
            Collection<IExecutionContext> current;
            if (properties.contains(UserBreakpointProperties.EXEC_CONTEXTS))
            {
                current = properties.getProperty(UserBreakpointProperties.EXEC_CONTEXTS);
            }
            else
            {
                current = Collections.emptyList();
            }

            // Nothing to clear and nothing to set, so the target breakpoints are not touched.
            if (current.isEmpty() && (contexts == null || contexts.isEmpty()))
            {
                return;
            }
        }

        for (IUserAddressBreakpoint ba : underlyingBreakpoints)
        {
            IBreakpoint b = ba.getInternalBreakpoint();
            IBreakpointCondition<Collection<IExecutionContext>> cond = b.findAvailableCondition(BreakpointConditions.EXEC_CONTEXTS);
            // The condition is accepted whether available or already selected; if it is neither,
            // that breakpoint type cannot filter by context and the whole call fails before any
            // change.
            if (cond == null)
            {
                cond = b.findSelectedCondition(BreakpointConditions.EXEC_CONTEXTS);
            }

            if (cond == null)
            {
                throw new BreakpointException(Messages.BREAK_POINT_TYPE_NOT_SUPPORTED.format(BreakpointConditions.EXEC_CONTEXTS));
            }
        }

        properties.setProperty(UserBreakpointProperties.EXEC_CONTEXTS, new ArrayList<IExecutionContext>(contexts));

        for (IUserAddressBreakpoint ba : underlyingBreakpoints)
        {
            IBreakpoint b = ba.getInternalBreakpoint();
            // Repeats until no EXEC_CONTEXTS condition remains selected, deselecting one per pass.
            for (;;)
            {
                IBreakpointCondition<?> cond = b.findSelectedCondition(BreakpointConditions.EXEC_CONTEXTS);
                if (cond == null)
                {
                    break;
                }

                List<IBreakpointCondition<?>> l = new ArrayList<IBreakpointCondition<?>>();
                l.add(cond);
                b.deselectConditions(execContext, l);
            }

            // An empty collection leaves the condition deselected, so the breakpoint is not
            // restricted to any context.
            if (contexts != null && !contexts.isEmpty())
            {
                IBreakpointCondition<Collection<IExecutionContext>> cond = b.findAvailableCondition(BreakpointConditions.EXEC_CONTEXTS);
                cond.setValue(contexts);
                List<IBreakpointCondition<?>> l = new ArrayList<IBreakpointCondition<?>>();
                l.add(cond);
                b.selectConditions(execContext, l);
            }

            BreakpointProperties bpProps = b.getBreakpointProperties();
            AggregateBreakpointStopFilter bpStopFilter = bpProps.getBreakpointStopFilter();
            boolean found = false;
            for (IBreakpointStopFilter contextStopFilter : bpStopFilter.getFilters())
            {
                if (contextStopFilter instanceof ExecutionContextBreakpointStopFilter)
                {
                    found = true;
                    break;
                }
            }

            // Adds at most one context stop filter per breakpoint; it remains after the contexts
            // are cleared.
            if (!found)
            {
                bpStopFilter.add(new ExecutionContextBreakpointStopFilter(), StopFilterPriorities.EXECUTION_CONTEXT);
            }
        }
    }

    /**
     * Read-only view of the stored list; empty when contexts were never set.
     */
    public List<IExecutionContext> getExecutionContexts() throws DebugException
    {
        if (properties.contains(UserBreakpointProperties.EXEC_CONTEXTS))
        {
            return Collections.unmodifiableList(properties.getProperty(UserBreakpointProperties.EXEC_CONTEXTS));
        }
        else
        {
            return Collections.emptyList();
        }
    }

    @Override
    public UserBreakpointProperties getUserBreakpointProperties()
    {
        return properties;
    }

    /**
     * Matches by identity, deletes the target breakpoint through the connection's breakpoint
     * control, and only then drops the wrapper from the list.
     */
    public void deleteUnderlyingBreakpoint(IExecutionContext execContext, IConnection connection, IUserAddressBreakpoint underlyingBreakpoint)
        throws DebugException
    {
        for (int i = 0; i < underlyingBreakpoints.size(); i++)
        {
            IUserAddressBreakpoint candidate = underlyingBreakpoints.get(i);
            if (candidate == underlyingBreakpoint)
            {
                IBreakpoint bp = candidate.getInternalBreakpoint();
                IBreakpointControl control = connection.getBreakpointControl();
                control.deleteBreakpoint(bp, execContext);
                underlyingBreakpoints.remove(i);
            }
        }
    }

    @Override
    public IUserBreakpointLocation getBreakLocation()
    {
        return breakLoc;
    }

    public boolean isDeferred()
    {
        return this.deferred;
    }

    /**
     * Changes only the flag; the underlying list is left as it is.
     */
    void setDeferred(boolean deferred)
    {
        this.deferred = deferred;
    }

    public IInstructionSet getSpecificInstructionSet()
    {
        return this.instructionSet;
    }

    @Override
    public List<PropertyKey<IAddress>> getAddressConditionsForBreakpoint()
    {
        return addressConditions;
    }

    /**
     * A count of zero or less clears the filter; each positive call builds a new filter object
     * that replaces the previous one.
     */
    public void setIgnoreCount(IConnection connection, int ignoreCount) throws DebugException
    {
        if (ignoreCount > 0)
        {
            ignoreCountFilter = new IgnoreCountFilter(ignoreCount);
        }
        else
        {
            ignoreCountFilter = null;
        }

        if (!deferred)
        {
            setIgnoreOnUnderlying();
        }

        connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));
    }

    /**
     * Removes every IgnoreCountFilter found in each stop filter and then adds the current one at
     * NON_CONTEXTUAL priority. Matches are collected first so that nothing is removed while
     * getFilters is being iterated.
     */
    private void setIgnoreOnUnderlying() throws DebugException
    {
        for (IUserAddressBreakpoint uabp : underlyingBreakpoints)
        {
            IBreakpoint bp = uabp.getInternalBreakpoint();
            BreakpointProperties bpProps = bp.getBreakpointProperties();

            AggregateBreakpointStopFilter bpStopFilter = bpProps.getBreakpointStopFilter();

            List<IBreakpointStopFilter> toRemove = new ArrayList<IBreakpointStopFilter>();
            for (IBreakpointStopFilter filter : bpStopFilter.getFilters())
            {
                if (filter instanceof IgnoreCountFilter)
                {
                    toRemove.add(filter);
                }
            }

            for (IBreakpointStopFilter filter : toRemove)
            {
                bpStopFilter.remove(filter);
            }

            if (ignoreCountFilter != null)
            {
                bpStopFilter.add(ignoreCountFilter, StopFilterPriorities.NON_CONTEXTUAL);
            }
        }
    }

    /**
     * The count given when the filter was built, as opposed to getCurrentIgnoreCount below, which
     * asks the live filter; both return 0 when no filter is set.
     */
    public int getSetIgnoreCount()
    {
        if (ignoreCountFilter != null)
        {
            return ignoreCountFilter.getSetIgnoreCount();
        }

        return 0;
    }

    public int getCurrentIgnoreCount()
    {
        if (ignoreCountFilter != null)
        {
            return ignoreCountFilter.getIgnoreCount();
        }

        return 0;
    }

    /**
     * A null or empty string removes the condition; any other text builds a ConditionStopFilter
     * bound to this breakpoint.
     */
    public void setCondition(IConnection connection, String condition) throws DebugException
    {
        if (condition == null || condition.length() == 0)
        {
            conditionFilter = null;
        }
        else
        {
            conditionFilter = new ConditionStopFilter(this, condition);
        }

        if (!deferred)
        {
            setConditionOnUnderlying();
        }

        connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));
    }

    /**
     * Replaces any ConditionStopFilter with the current one at APPLICATION_CONTEXT priority, or
     * leaves none when the condition was cleared.
     */
    private void setConditionOnUnderlying() throws DebugException
    {
        for (IUserAddressBreakpoint uabp : underlyingBreakpoints)
        {
            IBreakpoint bp = uabp.getInternalBreakpoint();
            BreakpointProperties bpProps = bp.getBreakpointProperties();

            AggregateBreakpointStopFilter bpStopFilter = bpProps.getBreakpointStopFilter();

            for (IBreakpointStopFilter containerFilter : bpStopFilter.getFilters())
            {
                if (containerFilter instanceof ConditionStopFilter)
                {
                    bpStopFilter.remove(containerFilter);
                }
            }

            if (conditionFilter != null)
            {
                bpStopFilter.add(conditionFilter, StopFilterPriorities.APPLICATION_CONTEXT);
            }
        }
    }

    /**
     * Null when no condition is set, never an empty string.
     */
    public String getCondition()
    {
        if (conditionFilter == null)
        {
            return null;
        }

        return conditionFilter.getCondition();
    }

    /**
     * Starts as an empty string from the constructors, so it is non-null unless setScript was
     * given null.
     */
    public String getScript()
    {
        return scriptName;
    }

    /**
     * Only stored and announced; nothing is sent to the target breakpoints.
     */
    public void setScript(IConnection connection, String filename) throws DebugException
    {
        scriptName = filename;

        connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));
    }

    /**
     * The list passed to setScriptArgs is kept as given; callers get a read-only view, or an empty
     * list when none was set.
     */
    public List<String> getScriptArgs()
    {
        List<String> result;
        if (scriptArgs == null)
        {
            result = Collections.emptyList();
        }
        else
        {
            result = Collections.unmodifiableList(scriptArgs);
        }

        return result;
    }

    public void setScriptArgs(IConnection connection, List<String> args) throws DebugException
    {
        this.scriptArgs = args;

        connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));
    }

    /**
     * Stored and pushed straight away without checking the deferred flag; initialise replays the
     * stored value onto breakpoints it creates later.
     */
    public void setDataLengthInBits(IConnection connection, IExecutionContext execContext, long lengthInBits) throws DebugException
    {
        getUserBreakpointProperties().setProperty(UserBreakpointProperties.DATA_LENGTH_BITS, lengthInBits);
        setDataLengthOnUnderlying(execContext, lengthInBits);

        connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));
    }

	/**
	 * Breakpoints without an available DATA_LENGTH_BITS condition are skipped without error.
	 */
	private void setDataLengthOnUnderlying(IExecutionContext execContext, long lengthInBits) throws DebugException 
	{
		for(IUserAddressBreakpoint uabp : underlyingBreakpoints)
		{
			IBreakpoint bp = uabp.getInternalBreakpoint();
			
			IBreakpointCondition<Long> cond = bp.findAvailableCondition(BreakpointConditions.DATA_LENGTH_BITS);
			if(cond != null)
			{
				cond.setValue(lengthInBits);
				
				List<IBreakpointCondition<?>> conds = new ArrayList<IBreakpointCondition<?>>();
				conds.add(cond);
				
				bp.selectConditions(execContext, conds);
			}
		}		
	}

    /**
     * Null when no VM ID has been stored.
     */
    public Integer getVMID() throws DebugException
    {
        UserBreakpointProperties props = getUserBreakpointProperties();
        return props.contains(UserBreakpointProperties.VM_ID) ? props.getProperty(UserBreakpointProperties.VM_ID) : null;
    }

    /**
     * Checks run in order: the connection must support virtualization (the message depends on
     * whether the address conditions form a watchpoint), then every address condition must be in
     * VMID_SUITABLE_CONDITIONS. Null removes the VM ID. When not deferred, the new value is pushed
     * to target breakpoints.
     */
    public void setVMID(IConnection connection, IExecutionContext execContext, Integer vmid) throws DebugException
    {
        if (!connection.getCapabilities().checkIf(ConnectionCapabilities.HAS_VIRTUALIZATION))
        {
            if (this.addressConditions != null && BreakpointUtil.isWatchPoint(addressConditions))
            {
                throw new DebugException(Messages.VMID_WATCHPOINTS_NOT_SUPPORTED);
            }
            else
            {
                throw new DebugException(Messages.VMID_BREAKPOINTS_NOT_SUPPORTED);
            }
        }

        if (!isSuitableForVMID())
        {
            throw new DebugException(Messages.VMID_ONLY_HWAND_WATCHPOINT);
        }

        UserBreakpointProperties props = getUserBreakpointProperties();
        if (vmid == null)
        {
            if (props.contains(UserBreakpointProperties.VM_ID))
            {
                props.removeProperty(UserBreakpointProperties.VM_ID);
            }
        }
        else
        {
            props.setProperty(UserBreakpointProperties.VM_ID, vmid);
        }

        if (!deferred)
        {
            setVMIDOnUnderlying(execContext, vmid);

            // if it's enabled, disable / enable to update it
            if (isEnabled())
            {
                performBreakpointAction(connection, execContext, BreakpointAction.DISABLE);
                performBreakpointAction(connection, execContext, BreakpointAction.ENABLE);
            }
        }

        connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));
    }

    /**
     * Milliseconds since the epoch, captured in the constructor and boxed on return.
     */
    public Long getCreationTime()
    {
        return this.creationTime;
    }

    public boolean isSkipped()
    {
        return skipped;
    }

    /**
     * Temporary breakpoints are never skipped. The flag is set only after every underlying skip
     * succeeded, since performBreakpointAction undoes its work and rethrows on failure.
     */
    @Override
    public void skip(IConnection connection, IExecutionContext execContext) throws DebugException
    {
        if (!skipped && !isTemporary())
        {
            performBreakpointAction(connection, execContext, BreakpointAction.SKIP);
            skipped = true;
            connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));
        }
    }

    /**
     * Unlike skip, this tries every underlying breakpoint, clears the flag and sends the event
     * even when some fail, then rethrows the last error caught.
     */
    @Override
    public void unskip(IConnection connection, IExecutionContext execContext) throws DebugException
    {
        if (!skipped)
        {
            return;
        }

        DebugException exception = null;
        for (IUserAddressBreakpoint bp : underlyingBreakpoints)
        {
            try
            {
                bp.unskip(connection, execContext);
            }
            catch (DebugException ex)
            {
                exception = ex;
            }
        }

        skipped = false;
        connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, this));

        if (exception != null)
        {
            throw exception;
        }
    }

    /**
     * True only when the property is present and set to true.
     */
    public boolean isTemporary() throws DebugException
    {
        if (properties.contains(UserBreakpointProperties.TEMP_BREAK_PROPERTY))
        {
            if (properties.getProperty(UserBreakpointProperties.TEMP_BREAK_PROPERTY))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the flag without sending a change event, and unskips a skipped breakpoint to match
     * skip, which never skips a temporary one.
     */
    public void setTemporary(IConnection connection, IExecutionContext execContext) throws DebugException
    {
        properties.setProperty(UserBreakpointProperties.TEMP_BREAK_PROPERTY, true);
        if (isSkipped())
        {
            unskip(connection, execContext);
        }
    }

    @Override
    public String toString()
    {
        return "UserBreakpoint: " + properties + " : " + addressConditions;
    }

    /**
     * Null conditions give false; an empty list gives true, since no condition fails the
     * membership check.
     */
    private boolean isSuitableForVMID()
    {
        if (addressConditions == null)
        {
            return false;
        }

        for (PropertyKey<IAddress> condition : addressConditions)
        {
            if (!VMID_SUITABLE_CONDITIONS.contains(condition))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * A selected VM_ID condition is deselected and then reselected with the new value, or left
     * deselected for null. Otherwise the available condition is selected only for a non-null
     * value. Breakpoints offering neither are skipped.
     */
    private void setVMIDOnUnderlying(IExecutionContext execContext, Integer vmid) throws DebugException
    {
        for (IUserAddressBreakpoint uabp : underlyingBreakpoints)
        {
            IBreakpoint internal = uabp.getInternalBreakpoint();

            IBreakpointCondition<Integer> condition = internal.findSelectedCondition(BreakpointConditions.VM_ID);
            if (condition == null)
            {
                condition = internal.findAvailableCondition(BreakpointConditions.VM_ID);

                if (condition != null && vmid != null) // only set it if we have something to set
                {
                    condition.setValue(vmid);
                    internal.selectConditions(execContext, Collections.<IBreakpointCondition<?>> singletonList(condition));
                }
            }
            else
            {
                List<IBreakpointCondition<?>> conditions = Collections.<IBreakpointCondition<?>> singletonList(condition);
                internal.deselectConditions(execContext, conditions);

                if (vmid != null)
                {
                    condition.setValue(vmid);
                    internal.selectConditions(execContext, conditions);
                }
            }
        }
    }

    /**
     * Validated against the address conditions, then kept in the list so that initialise can
     * replay it. If applying it to target breakpoints throws, it stays in the list; no change
     * event is sent.
     */
    public void setBreakParameter(IConnection connection, IExecutionContext execContext, IUserBreakpointParameter<?> parameter) throws DebugException
    {
        parameter.validate(addressConditions);

        parameters.add(parameter);
        if (!isDeferred())
        {
            setBreakParameterOnUnderlying(connection, execContext, parameter);
        }
    }

    /**
     * Applied to each underlying breakpoint that offers the parameter's condition key; fails only
     * when none does. Example: with two breakpoints where only one has the key, it is set on that
     * one and no error is raised.
     */
    private void setBreakParameterOnUnderlying(IConnection connection, IExecutionContext execContext, IUserBreakpointParameter<?> parameter)
        throws DebugException
    {
        boolean conditionSet = false;

        for (IUserAddressBreakpoint uabp : underlyingBreakpoints)
        {
            IBreakpoint internal = uabp.getInternalBreakpoint();
            IBreakpointCondition<?> condition = findCondition(internal, parameter.getConditionKey());

            if (condition != null)
            {
                condition.validate(connection, execContext, internal);
                parameter.evaluate(connection, execContext, condition);
                conditionSet = true;
            }
        }

        if (!conditionSet)
        {
            throw new BreakpointException(Messages.BREAKPOINT_OPTION_NOT_AVAILABLE.format(parameter.getParameterName()));
        }
    }

    /**
     * Linear search of the breakpoint's available conditions by key equality; returns null when
     * none matches.
     */
    private IBreakpointCondition<?> findCondition(IBreakpoint breakpoint, PropertyKey<?> key) throws DebugException
    {
        for (IBreakpointCondition<?> condition : breakpoint.listAvailableConditions())
        {
            if (key.equals(condition.getKey()))
            {
                return condition;
            }
        }

        return null;
    }

    /**
     * Read-only view in the order parameters were added, which is the order initialise replays
     * them.
     */
    public List<IUserBreakpointParameter<?>> listParameters() throws DebugException
    {
        return Collections.unmodifiableList(parameters);
    }

    /**
     * On failure, performBreakpointAction undoes ENABLE with disable, DISABLE with enable, and
     * SKIP with unskip.
     */
    private enum BreakpointAction
    {
        ENABLE, DISABLE, SKIP
    }

}
