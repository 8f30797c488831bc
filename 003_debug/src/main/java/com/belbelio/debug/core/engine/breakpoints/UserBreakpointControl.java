/*
 * Keeps two lists of breakpoints on one connection and guards them, the ID counter and the skip
 * flag with this object's monitor. A breakpoint is created and registered first, and resolving it
 * later turns its location into addresses and initialises target breakpoints on them. Unresolving
 * deletes those target breakpoints and makes it deferred again. Deleting unresolves it before it
 * leaves its list. Adding or removing a user breakpoint, and changing skip mode, send events on
 * the connection's event source; internal breakpoints send none.
 */
package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointAddedEvent;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointRemovedEvent;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Keeps the user breakpoints of one connection. Each user breakpoint gets the next number as its
 * ID; internal breakpoints get none and are not listed. A breakpoint is created deferred and is
 * backed by target breakpoints once its location resolves to addresses.
 */
public class UserBreakpointControl implements IUserBreakpointControl
{
    private final IConnection connection;
    /**
     * Only these are numbered, returned by listUserBreakpoints and reported through events.
     */
    private final List<IUserBreakpoint> userBreakpoints = new ArrayList<IUserBreakpoint>();
    private final List<IUserBreakpoint> internalBreakpoints = new ArrayList<IUserBreakpoint>();
    /**
     * Starts at 1 and only grows, so an ID is not given again after its breakpoint is deleted.
     */
    private int nextId = 1;
    /**
     * The skip mode for all user breakpoints; it is read and written only under the monitor.
     */
    private boolean skipped;

    public UserBreakpointControl(IConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public synchronized IUserBreakpoint createUserBreakpoint(IExecutionContext context, IUserBreakpointLocation location,
            List<PropertyKey<IAddress>> addressConditions, IInstructionSet specificInstructionSet)
            throws DebugException, BreakpointException
    {
        UserBreakpoint ubp = new UserBreakpoint(location, specificInstructionSet, addressConditions);
        // The ID is taken under the lock, so two breakpoints created at once get different
        // numbers, for example 1 and 2.
        ubp.getUserBreakpointProperties().setProperty(UserBreakpointProperties.ID_PROPERTY, nextId++);
        userBreakpoints.add(ubp);
        // A breakpoint created while skip mode is on is skipped at once, so it matches those
        // already listed.
        if (skipped)
        {
            ubp.skip(connection, context);
        }
        // The event goes out while the monitor is still held, before the caller gets the
        // breakpoint.
        connection.getEventSource().sendEvent(new UserBreakpointAddedEvent(connection, ubp));
        return ubp;
    }

    /**
     * A breakpoint that does not resolve is deleted again before the exception is thrown.
     */
    @Override
    public IUserBreakpoint createAndResolveUserBreakpoint(IExecutionContext context, IUserBreakpointLocation location,
            List<PropertyKey<IAddress>> addressConditions, IInstructionSet specificInstructionSet, ISymbolContext symbolContext)
            throws DebugException, BreakpointResolutionException
    {
        IUserBreakpoint ubp = createUserBreakpoint(context, location, addressConditions, specificInstructionSet);
        try
        {
            resolveUserBreakpoint(context, ubp, symbolContext);
        }
        catch (DebugException e)
        {
            // The breakpoint is in the user list, so deleting it sends a removed event; listeners
            // see it added and then removed.
            deleteUserBreakpoint(ubp, context);
            throw e;
        }
        return ubp;
    }

    @Override
    public IUserBreakpoint createAndResolveInternalBreakpoint(IExecutionContext context, IUserBreakpointLocation location,
            List<PropertyKey<IAddress>> addressConditions, IInstructionSet specificInstructionSet, ISymbolContext symbolContext,
            IFormattedMessage message) throws DebugException, BreakpointResolutionException
    {
        InternalBreakpoint ibp = new InternalBreakpoint(location, specificInstructionSet, addressConditions);
        // It is registered before resolving, because deleteUserBreakpoint throws for a breakpoint
        // that is in neither list.
        addInternal(ibp, message);
        try
        {
            resolveUserBreakpoint(context, ibp, symbolContext);
        }
        catch (BreakpointResolutionException e)
        {
            // Only a BreakpointResolutionException takes the breakpoint out of the internal list
            // here before it is rethrown.
            deleteUserBreakpoint(ibp, context);
            throw e;
        }
        return ibp;
    }

    /**
     * The internal breakpoint takes over the given target breakpoints instead of creating its own.
     * Internal breakpoints are not listed.
     */
    @Override
    public IUserBreakpoint createInternalBreakpoint(IExecutionContext context, IUserBreakpointLocation location,
            Set<IBreakpoint> preExistingHostBreakpoints, ISymbolContext symbolContext, IFormattedMessage message)
            throws DebugException, BreakpointResolutionException
    {
        InternalBreakpoint ibp = new InternalBreakpoint(location, preExistingHostBreakpoints);
        addInternal(ibp, message);
        // The target breakpoints are already set, so the wrapper starts enabled and keeps them so.
        ibp.enable(connection, context);
        ibp.initialiseBreakpoints(connection, context, preExistingHostBreakpoints);
        return ibp;
    }

    /**
     * Internal breakpoints get the message as their description but no ID.
     */
    private synchronized void addInternal(InternalBreakpoint ibp, IFormattedMessage message) throws DebugException
    {
        ibp.getUserBreakpointProperties().setProperty(UserBreakpointProperties.DESCRIPTION, message);
        internalBreakpoints.add(ibp);
    }

    /**
     * A breakpoint that no longer resolves goes back to the deferred state before the exception is
     * thrown.
     */
    @Override
    public void resolveUserBreakpoint(IExecutionContext context, IUserBreakpoint userBreakpoint, ISymbolContext symbolContext)
            throws BreakpointResolutionException, DebugException
    {
        // The cast means only AbstractUserBreakpoint subclasses can be resolved here.
        AbstractUserBreakpoint ubp = (AbstractUserBreakpoint) userBreakpoint;
        Set<IAddress> addresses;
        try
        {
            // UserBreakpointLocation throws BreakpointResolutionException when the location gives
            // a null or empty set.
            addresses = ubp.getBreakLocation().resolveAddresses(symbolContext);
        }
        catch (BreakpointResolutionException e)
        {
            // A breakpoint that is already deferred is left as it is; a resolved one loses its
            // target breakpoints and becomes deferred.
            if (!ubp.isDeferred())
            {
                unResolveUserBreakpoint(context, ubp);
            }
            throw e;
        }
        ubp.initialise(connection, context, addresses);
        // The target breakpoints just created take on the skip state of their user breakpoint.
        if (ubp.isSkipped())
        {
            for (IUserAddressBreakpoint uabp : ubp.listUnderlyingBreakpoints())
            {
                uabp.skip(connection, context);
            }
        }
    }

    @Override
    public void unResolveUserBreakpoint(IExecutionContext context, IUserBreakpoint userBreakpoint) throws DebugException
    {
        AbstractUserBreakpoint ubp = (AbstractUserBreakpoint) userBreakpoint;
        // The loop walks a copy, since deleting an underlying breakpoint can change the list it
        // came from.
        for (IUserAddressBreakpoint uabp : new ArrayList<IUserAddressBreakpoint>(ubp.listUnderlyingBreakpoints()))
        {
            ubp.deleteUnderlyingBreakpoint(context, connection, uabp);
        }
        // The breakpoint is marked deferred only after all of its target breakpoints are gone.
        ubp.setDeferred(true);
    }

    @Override
    public void deleteUserBreakpoint(IUserBreakpoint bp, IExecutionContext context) throws DebugException, BreakpointException
    {
        boolean user;
        // The check and the removal are locked separately, so the target is not contacted while
        // the monitor is held.
        synchronized (this)
        {
            user = userBreakpoints.contains(bp);
            if (!user && !internalBreakpoints.contains(bp))
            {
                // A breakpoint that was already deleted is in neither list, so deleting it a
                // second time throws here.
                throw new BreakpointException(Messages.DELETED_OR_UNKNOWN_BREAKPOINT_BP.format(bp.getBreakLocation().getBreakLocationDescription()));
            }
        }
        unResolveUserBreakpoint(context, bp);
        synchronized (this)
        {
            userBreakpoints.remove(bp);
            // The breakpoint is in only one of the two lists, so one of these removes does
            // nothing.
            internalBreakpoints.remove(bp);
        }
        if (user)
        {
            connection.getEventSource().sendEvent(new UserBreakpointRemovedEvent(connection, bp));
        }
    }

    @Override
    public synchronized List<IUserBreakpoint> listUserBreakpoints() throws DebugException
    {
        // A copy is returned, so callers such as setSkipped can iterate while other threads add or
        // delete breakpoints.
        return Collections.unmodifiableList(new ArrayList<IUserBreakpoint>(userBreakpoints));
    }

    @Override
    public synchronized boolean areBreakpointsSkipped()
    {
        return skipped;
    }

    @Override
    public void skipBreakpoints(IExecutionContext context) throws DebugException
    {
        setSkipped(context, true);
    }

    @Override
    public void unskipBreakpoints(IExecutionContext context) throws DebugException
    {
        setSkipped(context, false);
    }

    /**
     * Applies the mode to every user breakpoint; temporary ones are left running.
     */
    private void setSkipped(IExecutionContext context, boolean skip) throws DebugException
    {
        synchronized (this)
        {
            // Setting the mode it already has returns early and sends no event.
            if (skipped == skip)
            {
                return;
            }
            skipped = skip;
        }
        // The breakpoints are changed outside the lock, working from a snapshot; only listed user
        // breakpoints are touched.
        for (IUserBreakpoint ubp : listUserBreakpoints())
        {
            if (skip)
            {
                ubp.skip(connection, context);
            }
            else
            {
                ubp.unskip(connection, context);
            }
        }
        // The event is sent only after every listed breakpoint has been switched.
        connection.getEventSource().sendEvent(new SkipModeChangeEvent(connection, skip));
    }
}
