package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.properties.PropertyKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Breakpoint conditions that catch operating-system signals: the key at index n catches signal n,
 * for the signal numbers 0 to 999 that a target can report.
 */
public class SignalConditions
{
    public static final List<PropertyKey<Integer>> SIGNAL_CONDS;

    static
    {
        List<PropertyKey<Integer>> conds = new ArrayList<PropertyKey<Integer>>(1000);
        for (int i = 0; i < 1000; i++)
        {
            conds.add(new PropertyKey<Integer>("signal" + i)); //$NON-NLS-1$
        }
        SIGNAL_CONDS = Collections.unmodifiableList(conds);
    }
}
