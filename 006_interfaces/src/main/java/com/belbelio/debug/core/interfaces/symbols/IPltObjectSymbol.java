package com.belbelio.debug.core.interfaces.symbols;

/**
 * PLT object (Procedure Linkage Table) within a shared object 
 * image represents a stub in a procedure linkage table
 * Required properties: (same as IObject) EHT_Section, EHT_Location,
 * EHT_Ranges or (EHT_Low_PC, EHT_High_PC and EHT_LENGTH) or (EHT_Low_PC,
 * EHT_High_PC or EHT_Value)
 * Optional properties: EHT_Address, EHT_Byte_Order, EHT_Declaration,
 * EHT_Extern, EHT_FBR, EHT_Access, EHT_Artificial, EHT_Prototyped
 */ 
public interface IPltObjectSymbol extends IObjectSymbol
{
}
