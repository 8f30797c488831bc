package com.belbelio.debug.core.interfaces.addresses;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * Retrieves address info from an address, source location, function or symbol.
 *
 */
public interface IAddressDescriber {

    /**
     * Find the best address description.
     *
     * @param address the address to describe.
     * @return the most interesting address description.
     * @throws DebugException
     */
    IAddressDescription getBestAddressDescription(IAddress address) throws DebugException;

    /**
     * Find all possible address descriptions for the given address.
     *
     * @param address the address to describe.
     * @return a list of address descriptions.
     * @throws DebugException
     */
    List<IAddressDescription> getAllAddressDescriptions(IAddress address) throws DebugException;

    /**
     * Get the source location for the address, if it's within a function.
     */
    IAddressDescription getSourceLocation(IAddress address) throws DebugException;

    /**
     * Get the function at the given address.
     */
    IAddressDescription getFunc(IAddress address) throws DebugException;

    /**
     * Find the compilation unit at the given IAddress.
     *
     * @param address the IAddress to look up.
     * @return the location information, null if an ICompilationUnit is not found
     * at the given IAddress.
     */
    IAddressDescription getCompilationUnit(IAddress address) throws DebugException;

    /**
     * Find the image at the given IAddress.
     *
     * @param address the IAddress to look up.
     * @return the location information, null if an IImageBase is not found at the
     * given IAddress.
     */
    IAddressDescription getImageLocation(IAddress address) throws DebugException;
}
