package com.belbelio.debug.service.types;

/**
 * Represents a class, struct or union type.
 */
public interface ITypeStructure extends IType {

}
