package com.belbelio.debug.service.breakpoints;

/**
 * Unlike BreakpointProperties.BreakpointHardness, this also covers the three hardware watchpoint
 * access kinds.
 */
public enum BreakpointType {
    /**
     * Optimal breakpoint type (can be software or hardware)
     */
    AUTO,
    /**
     * Software breakpoint
     */
    SOFTWARE,
    /**
     * Hardware breakpoint
     */
    HARDWARE,
    /**
     * Read and Write watchpoint
     */
    WATCHPOINT_HARDWARE_RW,
    /**
     * Read Watchpoint
     */
    WATCHPOINT_HARDWARE_R,
    /**
     * Write Watchpoint.
     */
    WATCHPOINT_HARDWARE_W,
}
