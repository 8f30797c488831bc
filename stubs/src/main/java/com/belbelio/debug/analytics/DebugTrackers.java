package com.belbelio.debug.analytics;

/*
 * Stand-in for the debugger's usage-analytics trackers: the features a session can count.
 */
public enum DebugTrackers
{
    TRACE
}
