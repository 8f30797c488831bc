/*
 * Finds the user breakpoints whose underlying address breakpoints lie at any of the given
 * addresses, and splits them into watchpoints and ordinary breakpoints. A watchpoint is one with a
 * data access, read or write address condition. Both public entry points delegate to one private
 * scan over the user breakpoint control's list.
 */
package com.belbelio.debug.core.engine.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public class BreakpointUtil
{
    @Nonnull
    public static List<IUserBreakpoint> getUserBpsAtAddress(
            IConnection connection, Collection<IAddress> addresses) throws DebugException
    {
        // Returns only user breakpoints that are not watchpoints.
        return getUserBpsAtAddress(connection, addresses, false);
    }

    @Nonnull
    public static List<IUserBreakpoint> getUserWatchpointsAtAddress(
            IConnection connection, Collection<IAddress> addresses) throws DebugException
    {

        // Returns only user breakpoints with a data address condition.
        return getUserBpsAtAddress(connection, addresses, true);
    }

    @Nonnull
    private static List<IUserBreakpoint> getUserBpsAtAddress(
            IConnection connection, Collection<IAddress> addresses, boolean watchPoint) throws DebugException
    {
        List<IUserBreakpoint> result = new ArrayList<IUserBreakpoint>();
        
        IUserBreakpointControl bpControl = connection.getUserBreakpointControl();
        // The scan runs over a copy of the control's current list.
        List<IUserBreakpoint> breakpoints = new ArrayList<IUserBreakpoint>(bpControl.listUserBreakpoints());
        
        for(IUserBreakpoint ubp : breakpoints)
        {
            List<PropertyKey<IAddress>> ubpConds = ubp.getAddressConditionsForBreakpoint();
            
            // A null condition list counts as not a watchpoint, so it is skipped in watchpoint
            // mode and kept in breakpoint mode.
            if (watchPoint ? (ubpConds == null || !isWatchPoint(ubpConds)) : (ubpConds != null && isWatchPoint(ubpConds)))
            {
                continue;
            }
            
            for(IAddress addr : addresses)
            {
                if(matches(ubp, addr))
                {
                    result.add(ubp);
                    // Stops at the first matching address, so each user breakpoint is added at
                    // most once.
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Returns true when any one of the three data address conditions is present.
     */
    static boolean isWatchPoint(List<PropertyKey<IAddress>> ubpConds)
    {
        if(ubpConds.contains(BreakpointConditions.DATA_ACCESS_ADDRESS) ||
            ubpConds.contains(BreakpointConditions.DATA_READ_ADDRESS) ||
            ubpConds.contains(BreakpointConditions.DATA_WRITE_ADDRESS))
        {
            return true;
        }

        return false;
    }
    
    /**
     * Matches when any underlying address breakpoint sits exactly at addr.
     */
    private static boolean matches(IUserBreakpoint vp, IAddress addr) throws DebugException
    {
        for(IUserAddressBreakpoint bp : vp.listUnderlyingBreakpoints())
        {
            if(addr.equals(bp.getAddress())) return true;
        }
        return false;
    }

}
