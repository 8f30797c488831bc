package com.belbelio.debug.core.interfaces.symbols;

/**
 * Base type is represented as a nested symbol inside
 * an aggregate (class or structure) symbol.
 * Optional properties: EHT_Access, EHT_Location,
 * EHT_Prefered_Display_Format
 */ 
public interface IInheritanceSymbol extends IFieldSymbol
{
}
