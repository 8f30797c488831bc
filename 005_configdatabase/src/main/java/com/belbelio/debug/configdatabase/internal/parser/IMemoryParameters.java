/*
 * Exposes a context string together with a map of string parameters.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import java.util.Map;

public interface IMemoryParameters
{
    public String getContext();

    public Map<String, String> getParameters();
}
