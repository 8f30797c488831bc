package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;

/**
 * An interface which provides access to an {@link IImageSymbol} for a
 * dynamic library, if it is known
 */
public interface IDynamicLibraryDependency {

    /**
     * Some objects may not be available at runtime, this method
     * attempts to retrieve the {@link IImageSymbol} from a variety of
     * sources, this includes but is not limited to:
     * <ol>
     * <li>Local file on disk, determined by {@link IDynamicObject#getLocalPathName()}
     * <li>Workspace
     * <li>Injection from UI
     * <ol>
     * @return  an {@link IImageSymbol}, if not found then null
     * @throws  DebugException
     */
    IImageSymbol findImageSymbol() throws DebugException;

}
