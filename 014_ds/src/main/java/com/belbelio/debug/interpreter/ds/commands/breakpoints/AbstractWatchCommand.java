/*
 * Sets a watchpoint on a data location using the single address condition key that the subclass
 * passes to the constructor. performActionOnAddresses calls createBreakpoint, which creates the
 * user breakpoint (and, when pendable, tries to resolve it separately), sets its data length and
 * stores the original expression. performActionOnAddresses then applies the VMID, the break
 * parameters and enablement, and reports each underlying address. A failure after creation deletes
 * the watchpoint, and a DebugException is rethrown wrapped in a message that quotes the original
 * expression.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointParameter;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

public abstract class AbstractWatchCommand extends AbstractWatchFindCommand {

    /**
     * The one address condition that every watchpoint from this command is created with; the
     * constructor requires it to be non-null.
     */
    private PropertyKey<IAddress> conditionType;

    public AbstractWatchCommand(ParsedCommand pe, ICommandHandle handle, @Nonnull PropertyKey<IAddress> condition)
            throws DebugException {
        super(pe, handle);
        this.conditionType = condition;
    }

    @Override
    protected IUserBreakpoint performActionOnAddresses(IExecutionContext execContext,
            Collection<IExecutionContext> contexts, IConnection connection, DSInternalState state,
            IUserBreakpointLocation loc) throws DebugException {
        IUserBreakpointControl bpControl = connection.getUserBreakpointControl();
        // The breakpoint control takes a list of conditions, so the single key is wrapped in a
        // one-element list.
        List<PropertyKey<IAddress>> conds = Collections.singletonList(conditionType);
        IUserBreakpoint ubp = null;
        try {
            ubp = createBreakpoint(connection, execContext, loc, conds);
            // A VMID is applied only when an expression was given; it is evaluated as an integer
            // in the symbol context of the current execution context.
            if (vmidExpression != null) {
                ubp.setVMID(connection, execContext,
                        evaluateAsInteger(connection.getSymbolContext(execContext), vmidExpression)); 
            }
            // Set the break parameters
            for (IUserBreakpointParameter<?> parameter : getBreakParameters()) {
                ubp.setBreakParameter(connection, execContext, parameter);
            }
            // When the disable flag was given, enable is never called, so the watchpoint exists
            // but stays as created.
            if (!disable) {
                ubp.enable(connection, execContext);
            }

            // list breakpoints set and output
            TupleList<IAddress, IMessage> bps = new TupleList<IAddress, IMessage>();

            // One user watchpoint may resolve to several underlying address breakpoints, and each
            // of them gets the same watchpoint message.
            for (IUserAddressBreakpoint bp : ubp.listUnderlyingBreakpoints()) {
                IAddress address = bp.getAddress();
                IMessage message = Messages.WATCH_POINT_AT;
                bps.add(address, message);
            }

            // sort the break points by address
            Collections.sort(bps, new Comparator<Tuple<IAddress, IMessage>>() {
                @Override
                public int compare(Tuple<IAddress, IMessage> o1, Tuple<IAddress, IMessage> o2) {

                    return o1.ta.compareTo(o2.ta);
                }
            });
            // Labels depend on the address count. With one address the label is just the ID, for
            // example 7. With three addresses the labels are 7.1, 7.2 and 7.3 in ascending address
            // order, because the list was sorted first.
            int i = 1;
            for (Tuple<IAddress, IMessage> tuple : bps) {
                String underlyingBpNum = Integer.toString(BreakpointHelper.getId(ubp));
                if (bps.size() > 1) {
                    underlyingBpNum += "." + i++;
                }
                IAddress address = tuple.ta;
                IMessage message = tuple.tb;
                getCommandResult().addInfo(message.format(new Object[] { underlyingBpNum, address }));
            }
            // The warning is given only for a watchpoint that is enabled and skipped but not
            // deferred; a disabled or deferred watchpoint gets no warning.
            if (ubp.isEnabled() && ubp.isSkipped() && !ubp.isDeferred()) {
                getCommandResult().addWarning(
                        Messages.WATCHPOINT_WILL_BE_SKIPPED.format(Integer.toString(BreakpointHelper.getId(ubp))));
            }
            return ubp;
        } catch (DebugException de) {
            // ubp is still null when createBreakpoint itself threw, and in that case nothing is
            // deleted here.
            if (ubp != null) {
                bpControl.deleteUserBreakpoint(ubp, execContext);
            }
            throw new DSException(Messages.WATCHPOINT_NOT_SET.format(this.orginalExpression), de);
        } catch (RuntimeException re) {
            // Unchecked failures get the same cleanup but pass through unwrapped.
            if (ubp != null) {
                bpControl.deleteUserBreakpoint(ubp, execContext);
            }
            throw re;
        }
    }

    /**
     * When pendable, a BreakpointResolutionException is not fatal: the breakpoint is kept and a
     * pended warning with its ID is added. Any other DebugException from resolution is added as a
     * warning, followed by the same pended message. When not pendable, creation and resolution
     * happen in one call and its exceptions propagate directly.
     */
    protected IUserBreakpoint createBreakpoint(IConnection context, IExecutionContext execContext,
            IUserBreakpointLocation loc, List<PropertyKey<IAddress>> conds) throws DebugException {
        IUserBreakpoint ubp;
        IUserBreakpointControl ubc = context.getUserBreakpointControl();

        if (pendable) {
            ubp = ubc.createUserBreakpoint(execContext, loc, conds, null);
            try {
                ubc.resolveUserBreakpoint(execContext, ubp, context.getSymbolContext(execContext));
            } catch (BreakpointResolutionException e) {
                getCommandResult().addWarning(getPendedMessage(ubp));
            } catch (DebugException de) {
                getCommandResult().addWarning(de);
                getCommandResult().addWarning(getPendedMessage(ubp));
            }
        } else {
            ubp = ubc.createAndResolveUserBreakpoint(execContext, loc, conds, null, context.getSymbolContext(execContext));
        }
        // A failure from here on deletes the watchpoint just created, as the caller never gets it.
        try {
            // the user breakpoint needs to know about the data object's length 
            if (loc.getLengthInBits() > 0){
                // A location whose length is zero or less falls back to 32 bits, for example a
                // location built from a variable name.
                ubp.setDataLengthInBits(context, execContext, loc.getLengthInBits());
            } else { // set to default type length
                ubp.setDataLengthInBits(context, execContext, 32); 
            }
            // store the original expression
            ubp.getUserBreakpointProperties().setProperty(UserBreakpointProperties.ORIGINAL_EXPRESSION, orginalExpression);
        } catch (DebugException | RuntimeException e) {
            ubc.deleteUserBreakpoint(ubp, execContext);
            throw e;
        }
        return ubp;
    }

    /**
     * Formats the pended warning from the breakpoint's ID property.
     */
    private IFormattedMessage getPendedMessage(IUserBreakpoint ubp) throws PropertyException, DebugException {
        int id = ubp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
        return Messages.WATCHPOINT_PENDED.format(id);
    }
}
