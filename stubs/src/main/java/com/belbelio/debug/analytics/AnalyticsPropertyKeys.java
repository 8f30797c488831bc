package com.belbelio.debug.analytics;

import com.belbelio.analytics.api.tracking.TrackingSession;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;

/*
 * Stand-in for the debugger's usage-analytics keys. No part of this program stores a session under
 * this key, so the commands that look for one find none.
 */
public class AnalyticsPropertyKeys
{
    public static final PropertyKey<TrackingSession> ANALYTICS_SESSION = new PropertyKey<TrackingSession>("analyticsSession"); //$NON-NLS-1$
}
