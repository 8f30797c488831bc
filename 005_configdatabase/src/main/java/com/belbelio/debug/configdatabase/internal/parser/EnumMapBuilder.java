/*
 * Accumulates enumeration values by ID and numbers them like C enums: a value without an explicit
 * number gets one more than the last number seen. One lazily created shared instance carries this
 * state across calls. Callers must therefore call reset before building each new map, and they
 * read the result with getEnumMap, which returns a copy.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;

import java.util.HashMap;
import java.util.Map;

public class EnumMapBuilder
{
    private static EnumMapBuilder instance;

    public static EnumMapBuilder getInstance()
    {
        if (EnumMapBuilder.instance == null)
        {
            EnumMapBuilder.instance = new EnumMapBuilder();
        }
        return EnumMapBuilder.instance;
    }

    private int lastEnumVal;
    private Map<String, IEnumerationValue> enumMap;

    private EnumMapBuilder()
    {
        this.enumMap = new HashMap<String, IEnumerationValue>();
        this.lastEnumVal = -1;
    }

    public void reset()
    {
        this.lastEnumVal = -1;
        this.enumMap.clear();

    }

    /**
     * Example: adding A with number 5 and then B with none stores B as 6; a later explicit 2 moves
     * the counter, so the next implicit value is 3.
     */
    public void addEnumValue(IEnumerationValue obj)
    {
        if (obj.getNumber() != null)
        {
            this.enumMap.put(obj.getID(), obj);
            this.lastEnumVal = obj.getNumber();
        }
        else
        {
            EnumerationValue ev = new EnumerationValue(obj.getID(), ++this.lastEnumVal);
            this.enumMap.put(obj.getID(), ev);
        }
    }

    public Map<String, ? extends IEnumerationValue> getEnumMap()
    {
        return new HashMap<String, IEnumerationValue>(this.enumMap);
    }

    public void addEnumValue(String id, int enumVal)
    {
        EnumerationValue ev = new EnumerationValue(id, enumVal);
        this.lastEnumVal = enumVal;
        this.enumMap.put(id, ev);
    }

    public void addEnumValue(String id)
    {
        EnumerationValue ev = new EnumerationValue(id, ++this.lastEnumVal);
        this.enumMap.put(id, ev);
    }

    public void setGuiNameForValue(String id, String desc)
    {
        IEnumerationValue ev = this.enumMap.get(id);
        // Only values created here as EnumerationValue can be renamed; objects stored as passed in
        // through addEnumValue(IEnumerationValue) are left unchanged.
        if (ev instanceof EnumerationValue)
        {
            ((EnumerationValue)ev).setGuiName(desc);
        }
    }
}
