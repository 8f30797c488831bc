/*
 * Declares image and symbol handling for an execution context: loading an image, loading, adding,
 * reloading or unloading symbols, and managing the shared-library search path and its resolution.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.image.ImageDetails;

public interface IImageService
{

    ImageDetails loadImage(String file, Object startAddress) throws DebugException;

    void loadSymbols(String file, Object startAddress) throws DebugException;

    /**
     * Unlike loadSymbols, which returns nothing, addSymbols returns an IImageInformation for the
     * added file.
     */
    IImageInformation addSymbols(String file, Object startAddress) throws DebugException;

    void unloadAllSymbols() throws DebugException;

    void unloadSymbols(String file) throws DebugException;

    void setSoLibSearchPath(String[] absPaths) throws DebugException;

    String[] getSoLibSearchPath() throws DebugException;

    void resolveSharedLibraries() throws DebugException;

    Object[] listImages() throws DebugException;

    void reloadSymbols(String imageName) throws DebugException;

}
