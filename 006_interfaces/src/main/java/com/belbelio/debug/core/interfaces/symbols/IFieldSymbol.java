package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IDeclarationProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IDefinitionsProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IMemberLocationProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IPreferedDisplayFormatProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ITypeProperty;

/**
 * Required properties: EHT_Name or EHT_Description or 
 * EHT_Display_Name, EHT_Ref_Type, EHT_Member_Location or 
 * (EHT_Bit_Offset and EHT_Byte_Size and EHT_Bit_Size)
 * Optional properties: EHT_Location, EHT_Declaration or EHT_Definitions,
 * EHT_Artificial, EHT_Prefered_Display_Format
 */

public interface IFieldSymbol extends 
	ISymbol, 
	IDeclarationProperty,
	IDefinitionsProperty,
	IMemberLocationProperty,
	IPreferedDisplayFormatProperty,
	ITypeProperty
{ 
}
