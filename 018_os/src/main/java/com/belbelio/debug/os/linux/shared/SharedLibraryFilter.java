package com.belbelio.debug.os.linux.shared;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibrary;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Iterator;
import java.util.List;

/**
 * This class is an {@link IExecutionStatusFilter} which looks for stopping at
 * the shared library breakpoint in the dynamic loader.
 * <p>
 * If libraries support is enabled and the target stopped at the shared library breakpoint, the
 * breakpoint is re-set and the library list is updated from the target. The stop is then reported
 * if stop on dynamic linker is set; otherwise the breakpoint is removed from the stop breakpoints
 * and execution continues unless other breakpoints were hit as well.
 */
public class SharedLibraryFilter implements IExecutionStatusFilter {

    private final IConnection connection;
    private final SharedLibraryControl libraryControl;


    public SharedLibraryFilter(final IConnection connection, final SharedLibraryControl libraryControl) {
        this.connection = connection;
        this.libraryControl = libraryControl;
    }

    @Override
    public ExecutionStatusFilterResult filterStatus(final IExecutionStatus event) throws DebugException {

        // A null breakpoint means library support is off. The event is then passed through with
        // false, so the stop is reported.
        if (libraryControl.getSharedLibraryBreakpoint() == null) {
            // Libraries support is not enabled
            return new ExecutionStatusFilterResult(event, false);
        }

        IExecutionStatus result = null;
        if (event.isStoppedDueToBreakpoint()) {

            final IExecutionContext context = event.getExecutionContext();
            List<IBreakpoint> bps = event.getStopBreakpoints();

            for (Iterator<IBreakpoint> iterator = bps.iterator(); iterator.hasNext();) {

                final IBreakpoint breakpoint = iterator.next();
                boolean matched = false;
                // Matches by identity between each stop breakpoint and the internal breakpoints
                // underlying the shared library breakpoint.
                for (final IUserAddressBreakpoint b : libraryControl.getSharedLibraryBreakpoint().listUnderlyingBreakpoints()) {
                    if (b.getInternalBreakpoint() == breakpoint) {
                        matched = true;

                        // before querying the target, re-set the shared library breakpoint
                        final IAddress rDebugAddress = libraryControl.getRDebugAddress(context);
                        libraryControl.setBreakpointInDynamicLoader(context, rDebugAddress);

                        // Throws if the r_debug address is zero, so the stop then propagates as an
                        // exception.
                        final RDebug rDebug = new RDebug(connection, context, rDebugAddress);
                        switch (rDebug.getState()) {
                        case COMPLETED:
                        case ADD:
                        case DELETE:
                            final List<IDynamicLibrary> newLibraryList = libraryControl.getLibraryListFromTarget(
                                    context, rDebug);
                            libraryControl.setLibraryList(context, newLibraryList);
                            break;
                        // An UNKNOWN state leaves the current library list untouched.
                        default:
                            break;
                        }

                        if (libraryControl.getStopOnDynamicLinkerBreakpoint()) {
                            // We're in stop mode, which is our status
                            return new ExecutionStatusFilterResult(event, false);
                        } else {
                            // not stop mode, so continue - but not if we have a list of breakpoints to look at
                            final int size = bps.size();
                            // Removes the entry from the event's own stop-breakpoint list, so that
                            // list must support removal. The size is taken beforehand. For
                            // example, a size of 2 means another breakpoint was also hit, so the
                            // stop is reported.
                            iterator.remove();
                            if (size > 1) {
                                return new ExecutionStatusFilterResult(event, false);
                            }
                            // This only leaves the inner loop. The remaining stop breakpoints are
                            // still examined.
                            break;
                        }

                    }
                }
                if (!matched) {
                    result = event;
                }

            }
            // if we get here, only the shared library breakpoint was hit
            if (result == null) {
                // This is the only path that returns true, which means execution continues. An
                // instruction step still reports the stop.
                return new ExecutionStatusFilterResult(event, !event.isStoppedDueToInstructionStep());
            }

        }

        // Any stop not caused by a breakpoint is reported unchanged.
        return new ExecutionStatusFilterResult(event, false);
    }

}
