package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.ImageFormat;

import java.io.File;

/**
 * The DS debug service image service,
 * <br> which provide methods for loading, reloading and unloading images.
 */
public interface IImageService {

    /**
     * Load symbols from the given file.
     *
     * @param filepath  the input file containing debug symbol data
     * @param options   options for file parsing
     * @param flush     true to flush all existing symbols
     * @throws DebugException
     */
    void loadSymbols(File filepath, String options, boolean flush) throws DebugException;

    /**
     * Load an image from the given file and add symbols.
     *
     * @param filepath  the input executable file
     * @param options   options for file parsing
     * @param flush     true to flush all existing image data
     * @throws DebugException
     */
    void loadfile(File filepath, String options, boolean flush) throws DebugException;

    /**
     * Load an image from the given file, without adding symbols.
     *
     * @param filepath  the input executable file
     * @param options   options for file parsing
     * @throws DebugException
     */
    void loadImage(File filepath, String options) throws DebugException;

    /**
     * Register symbols with the current execution context and
     * reload all hardware breakpoints.
     *
     * @param filepath       the input executable file
     * @param options        options for file parsing
     * @param preferSymbols  true to prefer symbols in this file
     * @throws DebugException
     */
    void addSymbolFile(File filepath, String options, boolean preferSymbols) throws DebugException;

    /**
     * Remove symbols from the executable image symbol table.
     *
     * @param symbolfile    the symbol file with data to be removed
     * @throws DebugException
     */
    void discardSymbolsFile(File symbolfile) throws DebugException;

    /**
     * Reload symbols from the given file.
     *
     * @param symbolfile  the input symbol file
     * @throws DebugException
     */
    void reloadSymbolsFile(File symbolfile) throws DebugException;

    /**
     * Inject memory from a file to specific locations on target memory.
     *
     * @param filepath  the input file to restore
     * @param format    the format of the input file
     * @param start     start address
     * @param image     image address
     * @param end       end address
     * @throws DebugException
     */
    void restoreImage(File filepath, ImageFormat format, IAddress start, IAddress image, IAddress end)
            throws DebugException;

    /**
     * Save the specified memory region to a file.
     *
     * @param outputFile  the output file to save to
     * @param format      the format of the output file
     * @param start       start address
     * @param end         end address
     * @throws DebugException
     */
    void dumpImage(File outputFile, ImageFormat format, IAddress start, IAddress end) throws DebugException;
}
