/*
 * Describes a script by its stored name and argument string, plus the platform it belongs to.
 * getAbstractPath returns the name as stored. getAbsolutePath resolves the name against the
 * platform through ConfigDBPathHelper on every call, so no resolved path is cached.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.IScript;
import com.belbelio.debug.configdatabase.internal.remote.ConfigDBPathHelper;

/**
 * Internal implementation
 * 
 *
 */
public class Script
	implements
	    IScript
{
    private final String    name;
    private final String    args;
    private final IPlatform platform;

    
    Script(String name, String args, IPlatform platform)
    {
        super();
        this.name = name;
        this.args = args;
        this.platform = platform;
    }


    @Override
    public String getAbsolutePath()
    {
        return ConfigDBPathHelper.getAbsoluteCommand(platform, name);
    }

    @Override
    public String getArguments()
    {
        return args;
    }

    @Override
    public String getAbstractPath()
    {
        return name;
    }
}
