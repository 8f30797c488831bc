package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

import java.util.List;

/**
 * A class that describes the function.
 */
public interface IFunction {

    /**
     * Get the function name, not including the containing namespace, class,
     * or return type.
     */
    String getName();

    /**
     *
     * @return the address of the function entry point.
     */
    IAddress getAddress();

    /**
     * Get the fully qualified function name including the class, namespace,
     * and parameters.
     */
    String getFullyQualifiedName();

    /**
     * Get the complete signature of the function, including the return type.
     */
    String getTypedName();

    /**
     * @return the location where the function is defined.
     */
    ISourceLocation getDefinitionLocation();

    /**
     * @return the location where the function is declared.
     */
    ISourceLocation getDeclarationLocation();

    /**
     * Check if this function is inlined or not.
     * @return true if function is inlined
     */
    boolean isInlined();

    /**
     * this function shall return the range in memory of this function.
     * @return list of memory ranges where this function resides
     */
    List<IAddressRange> getAddressRanges();
}
