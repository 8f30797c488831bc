package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * The DS debug service source service,
 * <br> which provide methods for accessing source files.
 */
public interface ISourceService {
    /**
     * Get source statements for the given address.
     * The list will contain matches for the given address
     * if line information is available, or an empty list
     * will be returned.
     *
     * @param address
     * @return the source statement list
     * @throws DebugException
     */
    List<ISourceStatement> getSourceLines(IAddress address) throws DebugException;

    /**
     * Get the list of source files loaded in the image.
     *
     * @return the source file list
     * @throws DebugException
     */
    List<ISourceFile> listSourceFiles() throws DebugException;

    /**
     * Attempt to locate a source file in the image.
     *
     * @param filename
     * @return the file, or null if not found.
     * @throws DebugException
     */
    ISourceFile locateSourceFile(final ISourceFile filename) throws DebugException;

    /**
     * Get the ranges of addresses corresponding to the given source location.
     * The list will contain the address ranges of all matches
     * for the given line if line information is available, or an empty list
     * will be returned.
     *
     * @param location  the source location
     * @return the address ranges
     * @throws DebugException
     */
    List<IAddressRange> sourceToAddressRanges(ISourceLocation location) throws DebugException;

}
