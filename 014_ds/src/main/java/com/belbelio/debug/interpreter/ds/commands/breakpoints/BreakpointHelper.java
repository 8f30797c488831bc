package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Represents a collection of breakpoint helper methods.
 */
public class BreakpointHelper {
    /**
     * @param context  the connection
     * @param number  the breakpoint number
     * @return  the breakpoint with the given number or null if one doesn't exist
     * @throws PropertyException if the ID of the breakpoint can't be read
     * @throws DebugException if the list of breakpoints can't be obtained
     */
    public static IUserBreakpoint getUserBreakpoint(IConnection context, int number) throws PropertyException,
                    DebugException {
        
        // Linear scan over every user breakpoint on each call. The first match wins.
        List<IUserBreakpoint> ubps = context.getUserBreakpointControl().listUserBreakpoints();
        for (IUserBreakpoint ubp : ubps) {
            // Breakpoints without an ID report -1, so asking for number -1 returns the first such
            // breakpoint.
            int breakNum = getId(ubp);
            if (breakNum == number) {
                return ubp;
            }
        }
        
        return null;
    }

    /**
     * @param ubp  user breakpoint
     * @return  the id of the supplied breakpoint
     * @throws PropertyException if the ID of the breakpoint can't be read
     * @throws DebugException if the list of breakpoints can't be obtained
     */
    public static int getId(IUserBreakpoint ubp) throws PropertyException, DebugException {
        UserBreakpointProperties props = ubp.getUserBreakpointProperties();
        
        if (props.contains(UserBreakpointProperties.ID_PROPERTY)) {
            // Assumes the ID property holds an Integer. Any other type throws ClassCastException.
            return props.getProperty(UserBreakpointProperties.ID_PROPERTY);
        }
        return -1;
    }
    
    /**
     * Check the connection to see if breakpoints are supported for individual
     * cores.
     *
     * @param connection The connection to check.
     * @return True if core-specific breakpoints are supported.
     */
    public static boolean coreSpecificBreakpointsSupported(IConnection connection) {
        // True as soon as any active context is a core. A failure to list contexts counts as
        // unsupported.
        try {
            for (IExecutionContext context : connection.listActiveExecutionContexts()) {
                if (context.getKind() == ExecutionContextKind.CORE) {
                    return true;
                }
            }
        } catch (DebugException e) {
            // Fall through and return false.
        }
        return false;
    }

    /**
     * Check the connection to see if breakpoints are supported for individual
     * threads.
     *
     * @param connection The connection to check.
     * @return True if thread-specific breakpoints are supported.
     */
    public static boolean threadSpecificBreakpointsSupported(IConnection connection) {
        try {
            for (IExecutionContext context : connection.listActiveExecutionContexts()) {
                // Any active context that is not a core counts, using the same split as the thread
                // command.
                if (context.getKind() != ExecutionContextKind.CORE) {
                    return true;
                }
            }
        } catch (DebugException e) {
            // Fall through and return false.
        }
        return false;
    }
}
