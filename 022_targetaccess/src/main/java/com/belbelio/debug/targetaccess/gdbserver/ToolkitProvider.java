package com.belbelio.debug.targetaccess.gdbserver;

import com.belbelio.debug.configdatabase.interfaces.IToolkitProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Returns the Toolkit key specific to DS-5. 
 */
public class ToolkitProvider implements IToolkitProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getToolkitIDs()
    {
        // Each call returns a new set with at most one entry. A null or empty key gives an empty
        // set.
        Set<String> toolkit = new HashSet<String>();
        String ds5Toolkit = com.belbelio.productconfig.ToolkitProvider.getToolkitKey();
        if (ds5Toolkit != null && !ds5Toolkit.isEmpty())
        {
            toolkit.add(ds5Toolkit);
        }
        return toolkit;
    }

    /**
     * Get whether this provider returns the unrestricted platform set
     * @return true if one of the toolkit IDs gives the unrestricted set, otherwise false.
     */
    @Override
    public boolean providesUnrestrictedPlatformSet()
    {
        for (String toolkit : getToolkitIDs())
        {
            // The match is exact and case-sensitive against these three IDs. Any other ID gives
            // false.
            if(toolkit.equals("armv8") || toolkit.equals("ds5eval") || toolkit.equals("uni"))
            {
                return true;
            }
        }
        return false;
    }
}
