/*
 * Orders address breakpoints by ascending address, through one shared instance, since the
 * constructor is private.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;

import java.util.Comparator;

public class BreakpointSorter implements Comparator<IUserAddressBreakpoint> {
    
    public static final BreakpointSorter BREAKPOINT_SORTER = new BreakpointSorter();

    private BreakpointSorter() {}

    @Override
   public int compare(IUserAddressBreakpoint o1, IUserAddressBreakpoint o2) {
       // Ordering comes entirely from the addresses' own compareTo.
       return o1.getAddress().compareTo(o2.getAddress());
    }
    
}
