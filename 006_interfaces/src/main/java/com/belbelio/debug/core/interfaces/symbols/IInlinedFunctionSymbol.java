package com.belbelio.debug.core.interfaces.symbols;

/**
 * InlinedSubroutines contain references to a function.
 * In terms of debugging information an inlined function
 * is very similar to a Subroutine, with the same set of
 * attributes and the same set of class properties as ISubroutine.
 * Required properties as defined in ISubroutine.
 * Optional properties: EHT_Call_Column, EHT_Call_File, EHT_Call_Line, EHT_Ranges
 */ 
public interface IInlinedFunctionSymbol extends IFunctionSymbol 
{ 
}
