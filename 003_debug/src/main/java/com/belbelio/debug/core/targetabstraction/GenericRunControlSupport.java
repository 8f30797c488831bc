/*
 * Supports stepping to source through calls that go via veneers and dynamically linked stubs.
 * Source lookups first resolve an address through the veneer detector.
 * getHighLevelStepPolicyDecisionAddress recognises an address inside a .plt symbol, reads a
 * pointer from the .got slot that the subclass locates, and returns the subclass's destination for
 * it. runToSource then places a return breakpoint and a breakpoint at that fixup address, saves
 * pending instruction actions, and resumes. The inner RunControlFilter handles the next breakpoint
 * stops: at the fixup address it swaps the breakpoint for one at the resolved target and keeps
 * running. Any other breakpoint stop deletes both breakpoints and restores the saved actions.
 * registerFilter must be called for the filter to see stops at all.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.engine.breakpoints.TemporaryBreakpointProperties;
import com.belbelio.debug.core.engine.connection.Connection;
import com.belbelio.debug.core.engine.connection.runcontrol.ConnectionRunControl;
import com.belbelio.debug.core.engine.connection.runcontrol.ConnectionRunControlState;
import com.belbelio.debug.core.engine.connection.runcontrol.InstructionAction;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IRunControlSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.Tuple;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public abstract class GenericRunControlSupport implements IRunControlSupport {

    // logging
    private static final Log log = LogFactory.getLog(GenericRunControlSupport.class);

    // connection we relate to
    private final IConnection connection;

    /**
     * Every source and instruction-set lookup in this class resolves the address through this
     * first, so a veneer is reported as its target.
     */
    private final IVeneerDetector veneerDetector;

    // filters to handle breakpoint being stopped
    private RunControlFilter filter;

    /**
     * Shared between runToSource, which creates these, and the filter, which deletes them and sets
     * them back to null.
     */
    private IBreakpoint returnBreakpoint;
    private IBreakpoint dynTargetBreakpoint;

    // implementation elements
    protected abstract IInstructionSet getInstructionSet(IAddress stopAddress);

    /**
     * Called when stopped at the fixup breakpoint. ta is the resolved call target and tb is its
     * instruction set, used for the next breakpoint.
     */
    protected abstract Tuple<IAddress, IInstructionSet> getDynamicFunctionCallAddress(IExecutionContext execContext,
        IAddressSpace addressSpace) throws DebugException;

    protected abstract IAddress findDestinationAddress(IExecutionContext execContext, IAddress address) throws DebugException;

    protected abstract IAddress getGotAddress(IExecutionContext execContext, ISymbol symbol) throws DebugException;

    /**
     * If the connection has no run control, the filter stays null and registerFilter does nothing.
     */
    public GenericRunControlSupport(IConnection connection, IVeneerDetector veneeroDetector) throws DebugException {
        this.connection = connection;

        this.veneerDetector = veneeroDetector;

        try {
            filter = new RunControlFilter(getConnection().getRunControl());
        } catch (FeatureNotSupportedException fnse) {
            filter = null;// no filter
        }
    }

    @Override
    public Tuple<ISourceLocation, IInstructionSet> findSourceInfoAssociatedWithExecutionAddress(IExecutionContext execContext)
        throws DebugException {
        // The instruction set is chosen from the veneer's target, not from the raw execution
        // address.
        IAddress address = getConnection().getExecutionState().getExecutionAddress(execContext);

        IAddress targetAddress = veneerDetector.getVeneerAddress(execContext, address);

        ISourceLocation source = getSourceLocation(targetAddress);

        return new Tuple<ISourceLocation, IInstructionSet>(source, getInstructionSet(targetAddress));
    }

    @Override
    public ISourceLocation findSourceAssociatedWithAddress(IExecutionContext execContext, IAddress address) throws DebugException {
        return getSourceLocation(veneerDetector.getVeneerAddress(execContext, address));
    }

    @Override
    public void runToSource(IExecutionContext execContext, IAddress callReturnAddress, IAddress libdlFixupAddress) throws DebugException {
        // Clears any leftover breakpoints and restores previously saved actions before
        // enableFilter saves the current pending actions and arms the filter on the fixup address.
        filter.resetState(execContext);
        filter.enableFilter(execContext, libdlFixupAddress);

        ConnectionRunControl runControl = (ConnectionRunControl) getConnection().getRunControl();
        // Catches the return from the call, which ends the sequence if the dynamic target is never
        // reached.
        returnBreakpoint = runControl.createTemporaryBreakpointAtAddress(execContext, callReturnAddress, null);

        // set up a breakpoint that will actually look at the next target.
        IBreakpoint bp = getConnection().getBreakpointControl().createBreakpoint(execContext);

        // The fixup breakpoint is built from explicit conditions, an execution address and the
        // instruction set at that address, rather than through the temporary-breakpoint helper.
        List<IBreakpointCondition<?>> conds = new ArrayList<IBreakpointCondition<?>>();
        IBreakpointCondition<IAddress> addrCond = (IBreakpointCondition<IAddress>) bp
            .findAvailableCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
        addrCond.setValue(libdlFixupAddress);
        conds.add(addrCond);

        IBreakpointCondition<IInstructionSet> instSetCond = (IBreakpointCondition<IInstructionSet>) bp
            .findAvailableCondition(BreakpointConditions.INSTRUCTION_SET);
        instSetCond.setValue(getInstructionSet(libdlFixupAddress));
        conds.add(instSetCond);

        bp.selectConditions(execContext, conds);
        dynTargetBreakpoint = bp;

        // Marked temporary by property, so it gets the same treatment as the breakpoints created
        // by createTemporaryBreakpointAtAddress.
        bp.getBreakpointProperties().setProperty(TemporaryBreakpointProperties.IS_TEMPORARY, true);

        returnBreakpoint.enable(execContext);
        dynTargetBreakpoint.enable(execContext);

        // run
        runControl.state.pushInstructionAction(execContext, InstructionAction.RUN);
        runControl.getResumer().resumeOperation(execContext);
    }

    @Override
    public IAddress getHighLevelStepPolicyDecisionAddress(IExecutionContext execContext, IAddress address) {
        try {
            IAddress targetAddress = veneerDetector.getVeneerAddress(execContext, address);

            ISymbolTable symtab = getConnection().getSymbolController().getSymbolTable();
            ISymbolContext context = getConnection().getSymbolContext(execContext);

            // Only addresses covered by a .plt symbol are treated as dynamic-call stubs. Anything
            // else returns null.
            List<IAddressRangeSymbol> pltSymbols = symtab.findSymbolsByAddress(targetAddress, new NameFilter(".plt", null));

            if (pltSymbols.size() <= 0) {
                return null;
            }

            List<ISymbol> symbols = context.findGlobalSymbols(new NameFilter(".got", null));
            if (symbols.size() <= 0) {
                return null;
            }

            // Only the first matching .got symbol is used.
            ISymbol gotSymbol = symbols.get(0);

            // Found '.got' section symbol
            IAddress gotAddr = getGotAddress(execContext, gotSymbol);

            // The .got slot holds an address, and that address is read from data memory and then
            // mapped by the subclass to the decision address.
            IAddress dlFixupAddr = getConnection().getDataMemoryAccess().readMemoryAddress(execContext, gotAddr);

            return findDestinationAddress(execContext, dlFixupAddr);
        } catch (DebugException de) {
            // A failure at any step is logged and turned into null, the same answer as "not a
            // stub".
            log.debug(de);
            return null;
        }
    }

    /**
     * Register the filter defined by this class, if the subclass supports it.
     * 
     * @throws DebugException if something goes wrong in registration.
     */
    public void registerFilter() throws DebugException {
        // Filtering is optional, so a null filter or a run control that rejects filters is
        // ignored.
        if (filter != null) {
            try {
                getConnection().getRunControl().addStopFilter(filter, FilterPriorities.RUN_CONTROL_SUPPORT);
            } catch (FeatureNotSupportedException fnse) {
                // ignore
            }
        }
    }

    /**
     * Find source location for an address.
     * 
     * @param address the address in question.
     * @return the source location for an address.
     * @throws DebugException if something goes wrong.
     */
    private ISourceLocation getSourceLocation(IAddress address) throws DebugException {
        if (address == null) {
            return null;
        }
        List<ISourceLocation> locs = getConnection().getSourceLocationSearch().findSourceLocationsByAddress(address, null);
        // A location counts only if it has a source position, and only the first one returned is
        // examined.
        return (!locs.isEmpty() && (locs.get(0).getSourcePosition() != null)) ? locs.get(0) : null;
    }

    protected IConnection getConnection() {
        return connection;
    }

    /**
     * Stop filter active between runToSource and the next unrelated breakpoint stop. It relies on
     * the connection being a Connection and its run control a ConnectionRunControl.
     */
    private final class RunControlFilter implements IExecutionStatusFilter {

        private boolean enabled = false;
        /**
         * The fixup address given to runToSource. A breakpoint stop exactly here triggers
         * resolution of the dynamic target.
         */
        private IAddress dynLoadCallAddress;
        private IAddress dynTargetAddress;

        private final IRunControl control;
        /**
         * Instruction actions that were pending when the filter was enabled, held until resetState
         * pushes them back.
         */
        private final Queue<InstructionAction> actions = new ArrayDeque<InstructionAction>();

        public RunControlFilter(IRunControl control) {
            this.control = control;
        }

        @Override
        public ExecutionStatusFilterResult filterStatus(IExecutionStatus event) throws DebugException {

            // Only breakpoint stops matter while the filter is armed. Every other event passes
            // through with the flag false.
            if (enabled && event.isStoppedDueToBreakpoint()) {
                IExecutionContext execContext = event.getExecutionContext();

                // A stop at the fixup address is resolved and resumed, while a stop at any other
                // breakpoint, such as the return or target breakpoint, resets the state.
                if (event.getStopAddress().getAddress().equals(dynLoadCallAddress)) {

                    Tuple<IAddress, IInstructionSet> addr = getDynamicFunctionCallAddress(execContext,
                        dynLoadCallAddress.getAddressSpace());

                    ISourceLocation source = findSourceAssociatedWithAddress(execContext, addr.ta);

                    Connection control = (Connection) getConnection();
                    // The fixup breakpoint has served its purpose, so it is deleted before a
                    // target breakpoint may take its place in the same field.
                    control.internalDeleteBreakpoint(dynTargetBreakpoint, execContext);
                    dynTargetBreakpoint = null;

                    // Without source at the resolved target, no breakpoint is set, and execution
                    // continues until the return breakpoint stops it.
                    if (source != null) {
                        // break at the resolved target
                        dynTargetAddress = addr.ta;
                        ConnectionRunControl cont = (ConnectionRunControl) control.getRunControl();
                        dynTargetBreakpoint = cont.createTemporaryBreakpointAtAddress(execContext, dynTargetAddress, addr.tb);
                    }

                    // continue running
                    ConnectionRunControl runControl = (ConnectionRunControl) getConnection().getRunControl();
                    runControl.state.pushInstructionAction(execContext, InstructionAction.RUN);
                    // The filter stays enabled, so the next breakpoint stop goes to the reset
                    // branch.
                    return new ExecutionStatusFilterResult(event, true);
                } else {
                    // reset state.
                    resetState(execContext);
                }
            }

            return new ExecutionStatusFilterResult(event, false);
        }

        private void resetState(IExecutionContext execContext) throws DebugException, BreakpointException {
            // Disarms first, so later stops pass through even if deleting a breakpoint fails.
            enabled = false;

            Connection aConnection = ((Connection) getConnection());
            if (returnBreakpoint != null) {
                aConnection.internalDeleteBreakpoint(returnBreakpoint, execContext);
                returnBreakpoint = null;
            }

            if (dynTargetBreakpoint != null) {
                aConnection.internalDeleteBreakpoint(dynTargetBreakpoint, execContext);
                dynTargetBreakpoint = null;
            }

            ConnectionRunControlState state = ((ConnectionRunControl) control).state;
            // Pushes the saved actions back in the order they were popped in enableFilter,
            // emptying the queue.
            while (actions.size() > 0) {
                state.pushInstructionAction(execContext, actions.poll());
            }
        }

        public void enableFilter(IExecutionContext execContext, IAddress dynLoadCallAddress) {
            enabled = true;
            this.dynLoadCallAddress = dynLoadCallAddress;

            // save the pending instruction actions; resetState pushes them back.
            ConnectionRunControlState state = ((ConnectionRunControl) control).state;
            // Clears the queue first so that only the actions pending now are saved, and drains
            // the state so they don't run during the intercepted run.
            actions.clear();
            while (state.hasPendingInstructionActions(execContext)) {
                actions.add(state.popInstructionAction(execContext));
            }
        }
    }
}
