package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;

import java.util.Map;

/**
 * Interface defining a enumeration definition within a register field in XML.
 */
public interface IFieldEnum
{
    /**
     * Return the enumeration ID.
     */
    public String getID();

    /**
     * Return the enumeration description.
     */
    public String getDescription();

    /**
     * Return the enumeration map.
     */
    public Map<String, IEnumerationValue> getEnumMap();
}
