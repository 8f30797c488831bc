package com.belbelio.analytics.api.tracking;

/*
 * Stand-in for the usage-analytics service client, which this machine lacks. A session records
 * nothing and sends nothing.
 */
public class TrackingSession
{
    /**
     * Counts one use of the tracked feature: here, nothing is recorded or sent.
     */
    public void track(Enum<?> tracker)
    {
    }
}
