package com.belbelio.debug.configdatabase.internal.parser;

import java.util.Map;

/**
 * The parameters of a memory region that apply in the given context.
 */
public class MemoryParameters implements IMemoryParameters
{
    private final String context;
    private final Map<String, String> parameters;

    public MemoryParameters(String context, Map<String, String> parameters)
    {
        this.context = context;
        this.parameters = parameters;
    }

    @Override
    public String getContext()
    {
        return context;
    }

    @Override
    public Map<String, String> getParameters()
    {
        return parameters;
    }
}
