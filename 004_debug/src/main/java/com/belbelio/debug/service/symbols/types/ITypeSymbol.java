package com.belbelio.debug.service.symbols.types;

import com.belbelio.debug.service.symbols.IDebugSymbol;

/**
 * Interface for type symbols. Any type symbol is also a symbol, so this
 * extends the IDebugSymbol interface.
 */
public interface ITypeSymbol extends IDebugSymbol {
    
    /**
     * A type may answer true to several of these queries. A derived type such as a typedef
     * forwards most of them to the type it wraps.
     */
    boolean isArrayType();

    boolean isBaseType();

    boolean isEnumerationType();

    boolean isFunctionType();

    boolean isPointerType();

    boolean isPointerToMemberType();

    boolean isReferenceType();

    boolean isRValueReferenceType();

    /**
     * An array type answers true when its element type is a character type.
     */
    boolean isStringType();

    boolean isUnionType();

    boolean isClassType();

    boolean isStructType();

    /**
     * Cast this type into an ArrayTypeSymbol.
     * @return the cast object.
     */
    IArrayTypeSymbol getArrayTypeSymbol();

    /**
     * Cast this type into a BaseTypeSymbol.
     * @return the cast object.
     */
    IBaseTypeSymbol getBaseTypeSymbol();

    /**
     * Cast this type into a FunctionTypeSymbol.
     * @return the cast object.
     */
    IFunctionTypeSymbol getFunctionTypeSymbol();

    /**
     * Cast this type into a StructureTypeSymbol.
     * @return the cast object.
     */
    IStructureTypeSymbol getStructureTypeSymbol();

    /**
     * Cast this type into a DerivedTypeSymbol.
     * @return the cast object.
     */
    IDerivedTypeSymbol getDerivedTypeSymbol();

    /**
     * Cast this type into an EnumerationTypeSymbol.
     * @return the cast object.
     */
    IEnumerationTypeSymbol getEnumerationTypeSymbol();
}
