package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.IPendingFileLocate;

/***
 * <p>The implementation of this interface shall take care of finding a file
 * using the implementation specific-criteria.</p>
 *
 * <p>Objects of this type only make sense if a debugger engine
 * <ul>
 * <li>Reads module names from the operating system or from system-level
 *     breakpoints</li>
 * <li>Able to load local debugging symbols</li>
 * </ul>
 * </p>
 */
public interface IModuleFileLocate extends IPendingFileLocate {
    /**
     * Looks a file up by module name using implementation-specific criteria. Failures surface as
     * DebugException.
     */
    public IFileName findFile(String name) throws DebugException;
}
