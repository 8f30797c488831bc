/*
 * Sets execution breakpoints and reports where they landed. performActionOnAddresses builds the
 * condition list from the optional condition key and creates the user breakpoint through
 * createBreakpoint. It then applies the execution contexts, the subclass properties, the condition
 * string, an optional VMID and the break parameters, and finally enables the breakpoint. Each
 * underlying address is listed as software or hardware, followed by any source file and line for
 * it, and a warning is given when the breakpoint will be skipped. A DebugException or
 * RuntimeException after creation deletes the breakpoint and is rethrown.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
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
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Sets an address breakpoint.
 */

public class BreakCommand extends AbstractInstructionBreakFindCommand {

    /**
     * Optional condition key; when it is null, a null condition list is passed to creation.
     */
    private final PropertyKey<IAddress> conditionType;
    private final boolean forceCondType; // true if conditionType must be used even when breakpoints are automatically made hardware
    protected final static List<String> EMPTY_LIST = Collections.emptyList();
    /**
     * When true, a failed resolution of a non-pendable breakpoint adds a warning that the
     * breakpoint could be pended, and throws that wrapped exception. When false, the original
     * exception is rethrown with no warning.
     */
    private boolean notifyOfPending = true;

    public void setNotifyOfPending(boolean notifyOfPending) {
        this.notifyOfPending = notifyOfPending;
    }

    public BreakCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
    	// The default form rejects the vmid flag.
    	this(pe, handle, Arrays.asList("vmid"));
    }
    
    public BreakCommand(ParsedCommand pe, ICommandHandle handle, List<String> unsupportedFlags) throws DebugException {
    	// No condition key, and no forcing of one.
    	this(pe, handle, null, false, unsupportedFlags);
    }

    public BreakCommand(ParsedCommand pe, ICommandHandle handle, PropertyKey<IAddress> conditionType, boolean forceCondType, List<String> unsupportedFlags) throws DebugException {
        super(pe, handle, unsupportedFlags);
        this.conditionType = conditionType;
        this.forceCondType = forceCondType;
    }

    @Override
    protected IUserBreakpoint performActionOnAddresses(final IExecutionContext execContext, Collection<IExecutionContext> contexts,
            final IConnection connection, DSInternalState state, IUserBreakpointLocation loc) throws DebugException {
        IUserBreakpointControl bpControl = connection.getUserBreakpointControl();
        List<PropertyKey<IAddress>> conds = null;
        if (conditionType != null) {
            conds = new ArrayList<PropertyKey<IAddress>>();
            conds.add(conditionType);
        }
        IUserBreakpoint ubp = null;
        try {
            // The instruction set held by the interpreter state is passed to createBreakpoint
            // along with the location.
            IInstructionSet instructionSet = state.getArmMode(null);
            
            // With automatic hardware breakpoints on and the condition not forced, creation errors
            // propagate unchanged. Otherwise, a failure that is not a resolution failure is
            // rewrapped to say that the connection lacks software or hardware breakpoint support,
            // when that condition was the one requested.
            if (state.getBreakpointAutoHw() && !forceCondType) {
                
                ubp = createBreakpoint(connection, execContext, loc, conds, instructionSet);
            } else {
                // BreakpointResolutionException is caught first, so resolution failures keep their
                // own type and are not reported as missing support.
                try {
                    ubp = createBreakpoint(connection, execContext, loc, conds, instructionSet);
                } catch (BreakpointResolutionException re) {
                    // propagate up
                    throw re;
                } catch (DebugException e) {
                    // wrap the exception with a more specific message
                    if (BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS.equals(conditionType)) {
                        throw new DebugException(Messages.CONNECTION_DOESNT_SUPPORT_SOFTWARE_BREAKPOINTS, e);
                    }
                    if (BreakpointConditions.HARDWARE_EXECUTION_ADDRESS.equals(conditionType)) {
                        throw new DebugException(Messages.CONNECTION_DOESNT_SUPPORT_HARDWARE_BREAKPOINTS, e);
                    }
                    throw e;
                }
            }
            // The configuration steps come before enabling. A failure in any of them deletes the
            // breakpoint before enable is reached.
            ubp.setExecutionContexts(connection, execContext, contexts);
            setProperties(connection, execContext, ubp);
            ubp.setCondition(connection, conditionString);
            if (vmidExpression != null) {
                ubp.setVMID(connection, execContext, evaluateAsInteger(connection.getSymbolContext(execContext),vmidExpression));
            }
            // Set the break parameters
            for (IUserBreakpointParameter<?> parameter : getBreakParameters()) {
                ubp.setBreakParameter(connection, execContext, parameter);
            }
            if (!disable) {
                ubp.enable(connection, execContext);
            }

            // list breakpoints set and output
            TupleList<IAddress, IMessage> bps = new TupleList<IAddress, IMessage>();

            // Each underlying breakpoint is labelled software when the software execution
            // condition was selected, and hardware when the hardware one was. Otherwise the first
            // of the user breakpoint's address conditions decides. For example, no selection with
            // the conditions [HARDWARE_EXECUTION_ADDRESS] gives the hardware message, while a null
            // or empty list gives the plain message.
            for (IUserAddressBreakpoint bp : ubp.listUnderlyingBreakpoints()) {
                IAddress address = bp.getAddress();
                // either SW or HW
                IBreakpointCondition<IAddress> sw = bp.getInternalBreakpoint().findSelectedCondition(
                        BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
                IBreakpointCondition<IAddress> hw = bp.getInternalBreakpoint().findSelectedCondition(
                        BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
                IMessage message;
                if (sw != null) {
                    message = Messages.BREAK_POINT_AT;
                } else if (hw != null) {
                    message = Messages.HARDWARE_BREAK_POINT_AT;
                } else {
                    //Try property
                    conds = ubp.getAddressConditionsForBreakpoint();
                    if (conds != null && conds.size() > 0
                            && conds.get(0).equals(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS)) {
                        message = Messages.HARDWARE_BREAK_POINT_AT;
                    } else {
                        message = Messages.BREAK_POINT_AT;
                    }

                }
                bps.add(address, message);
            }
            // sort the break points by address
            Collections.sort(bps, new Comparator<Tuple<IAddress, IMessage>>() {
                @Override
                public int compare(Tuple<IAddress, IMessage> o1, Tuple<IAddress, IMessage> o2) {

                    return o1.ta.compareTo(o2.ta);
                }
            });
            // Labels follow the same scheme as watchpoints: the ID alone for one address, and
            // ID.1, ID.2 and so on in ascending address order for several addresses.
            int i = 1;
            for (Tuple<IAddress, IMessage> tuple : bps) {
                String underlyingBpNum = Integer.toString(BreakpointHelper.getId(ubp));
                if (bps.size() > 1) {
                    underlyingBpNum += "." + i++;
                }
                IAddress address = tuple.ta;
                IMessage message = tuple.tb;
                getCommandResult().addInfo(message.format(new Object[] { underlyingBpNum, address }));
                // One address may map to several source locations, and each is printed as a file
                // and line. A position without a source file prints an empty name, and a location
                // without a position is skipped.
                List<ISourceLocation> sourceLocations = connection.getSourceLocationSearch().findSourceLocationsByAddress(
                        address, null);
                for (ISourceLocation source : sourceLocations) {
                    ISourcePosition position = source.getSourcePosition();
                    if (position != null) {
                        String name = "";
                        if ((position.getSourceFile() != null)) {
                            connection.getSymbolController().getSourceLocate().findFile(position.getSourceFile());
                            // The full path of the source file is passed through the state's
                            // getSourcePath before it is shown.
                            name = state.getSourcePath(position.getSourceFile().getFullPathName().toString());
                        }
                        getCommandResult().addInfo(
                                Messages.BREAKPOINT_SOURCE_LOCATION.format(name,
                                        position.getLine()));
                    }
                }
            }
            // The warning is given only for an enabled, skipped and non-deferred breakpoint.
            if (ubp.isEnabled() && ubp.isSkipped() && !ubp.isDeferred()) {
                getCommandResult().addWarning(
                        Messages.BREAKPOINT_WILL_BE_SKIPPED.format(Integer.toString(BreakpointHelper.getId(ubp))));
            }
            return ubp;
        } catch (DebugException de) {
            // ubp is null when createBreakpoint threw, and then nothing is deleted; the
            // DebugException is rethrown as it is.
            if (ubp != null) {
                bpControl.deleteUserBreakpoint(ubp, execContext);
            }
            throw de;
        } catch (RuntimeException re) {
            if (ubp != null) {
                bpControl.deleteUserBreakpoint(ubp, execContext);
            }
            throw re;
        }
    }

    /**
     * Create the breakpoint.
     */
    @Nonnull
    protected IUserBreakpoint createBreakpoint(IConnection context, IExecutionContext execContext, IUserBreakpointLocation loc,
            List<PropertyKey<IAddress>> conds, IInstructionSet instructionSet) throws DebugException {
        IUserBreakpointControl bpControl = context.getUserBreakpointControl();
        IUserBreakpoint ubp;
        // Creation and resolution are separate here, so a BreakpointResolutionException leaves the
        // breakpoint pending and only adds a warning with its ID. The breakpoint is still
        // returned.
        if (pendable) {
            // this will cause the breakpoint to pend if it cannot be resolved.
            ubp = bpControl.createUserBreakpoint(execContext, loc, conds, instructionSet);
            try {
                bpControl.resolveUserBreakpoint(execContext, ubp, context.getSymbolContext(execContext));
            } catch (BreakpointResolutionException br) {
                Integer id = ubp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
                DSException ge = new DSException(Messages.BREAKPOINT_PENDED.format(id), br);
                getCommandResult().addWarning(ge);
            }

        } else {
            // Creation and resolution happen in one call, so no breakpoint is returned when
            // resolution fails.
            try {
                ubp = bpControl.createAndResolveUserBreakpoint(execContext, loc, conds, instructionSet, context.getSymbolContext(execContext));
            } catch (BreakpointResolutionException re) {
                // The warning and the thrown exception are the same object, so the caller sees the
                // same message that the result recorded.
                if (notifyOfPending) {
                    BreakpointResolutionException ge = new BreakpointResolutionException(Messages.BREAKPOINT_CAN_BE_PENDED.format(), re);
                    getCommandResult().addWarning( ge);
                    throw ge;
                } else {
                    throw re;
                }
            }
        }
        return ubp;
    }

    /**
     * Override to set properties of created breakpoint
     */
    protected void setProperties(IConnection context, IExecutionContext execContext, IUserBreakpoint bp) throws PropertyException, DebugException {

    }

    @Override
    protected IFormattedMessage getFailedActionMessage() {
        // Message used when setting the breakpoint fails.
        return Messages.FAILED_SET_BREAK_POINT.format();
    }

    @Override
    protected IFormattedMessage getFailedParseMessage() {
        // Message used when the command text cannot be parsed.
        return Messages.FAILED_TO_PARSE_BREAK_POINT_SET_COMMAND.format();
    }

    @Override
    protected boolean acceptCondition() {
        return true;
    }

}
