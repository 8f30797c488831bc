/*
 * Extends IRegisterField so an enumeration map can be attached through setEnumMap and a map name
 * reported through getEnumMapName.
 */
package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.debug.configdatabase.interfaces.IEnumerationValue;
import com.belbelio.debug.configdatabase.interfaces.IRegisterField;

import java.util.Map;

public interface IExtendedRegisterField extends IRegisterField
{
    public void setEnumMap(Map<String, IEnumerationValue> enumMap);

    public String getEnumMapName();
}
