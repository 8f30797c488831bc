/*
 * Loads images and symbols at a given offset and unloads symbols. It also keeps search paths for
 * shared libraries and source, plus path substitutions, each set as a String array and read back
 * the same way.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IImageService {

    /**
     * Unlike loadSymbols and addSymbols, this returns a String.
     */
    String loadImage(String file, Object offset) throws DebugException;

    void loadSymbols(String file, Object offset) throws DebugException;

    void addSymbols(String file, Object offset) throws DebugException;

    void unloadAllSymbols() throws DebugException;

    void unloadSymbols(String file) throws DebugException;

    void setSoLibSearchPath(String[] dirs) throws DebugException;

    String[] getSoLibSearchPath() throws DebugException;

    void setSourceSearchDirectories(String[] dirs) throws DebugException;

    String[] getSourceSearchDirectories() throws DebugException;

    void setSubstitutePaths(String[] dirs) throws DebugException;

    String[] getSubstitutePaths() throws DebugException;

    void resolveSharedLibraries() throws DebugException;

}
