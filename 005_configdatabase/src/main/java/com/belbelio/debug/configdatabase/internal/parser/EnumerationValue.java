/*
 * Plain IEnumerationValue holding an ID, a display name and a number. The display name starts
 * equal to the ID, and only package code such as EnumMapBuilder.setGuiNameForValue can change it.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;

public class EnumerationValue implements IEnumerationValue
{
    private String id;
    private String guiName;
    private Integer value;

    public EnumerationValue(String newId, Integer newValue)
    {
        this.id = newId;
        this.guiName = newId;
        this.value = newValue;
    }

    @Override
    public String getID()
    {
        return this.id;
    }

    @Override
    public String getName()
    {
        return this.guiName;
    }

    @Override
    public Integer getNumber()
    {
        return this.value;
    }

    void setGuiName(String guiName)
    {
        this.guiName = guiName;
    }

}
