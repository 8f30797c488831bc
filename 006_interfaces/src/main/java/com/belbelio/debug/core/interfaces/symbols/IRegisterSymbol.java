/*
 * Register symbol contract: an ISymbol with description, display name, location, preferred display
 * format, type and secondary type properties. The optional base address is not taken from a
 * property interface. It is declared directly below as a getter, a setter and a presence test.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.IDescriptionProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IDisplayNameProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ILocationProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IPreferedDisplayFormatProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ISecondaryTypeProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ITypeProperty;

/**
 * Properties definitions from DICE debug symbols:
 *
 *   EHT_Type
 *   EHT_Bit_Offset
 *   EHT_Bit_Size
 *   EHT_Byte_Size
 *   EHT_Matrix_Count
 *   EHT_Matrix_Stride
 *   EHT_Matrix_Columns
 *   EHT_Matrix_Layout
 *   EHT_Vector_Length
 */
public interface IRegisterSymbol extends 
    ISymbol, 
    IDescriptionProperty, 
    IDisplayNameProperty, 
    ILocationProperty, 
    IPreferedDisplayFormatProperty,
    ISecondaryTypeProperty, 
    ITypeProperty
{
    /**
     * All three base address methods may throw DebugException.
     */
    IAddress getBaseAddress() throws DebugException;
    void setBaseAddress(IAddress value) throws DebugException;
    /**
     * Lets a caller test for a base address before reading it with getBaseAddress.
     */
    boolean hasBaseAddress() throws DebugException;
}
