package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathString;

/**
 * <p>Allows a debugger engine to interact with an operating system module. This is usually an
 * executable program or a shared library.
 * <ul>
 * <li>Provides module names by requesting them from the operating system.</li>
 * <li>Provides a list of loaded modules on the operating systems registered by {@linkplain #listObjects()}.</li>
 * <li>Provides module information from the operating system by {@linkplain #findObject(IPathString))},
 * or from the module list provided by {@link #listObjects()}.</li>
 * </ul>
 * </p>
 * <p>
 * Provided an interface that will return the name of an {@link IConnectionPath}.
 * </p>
 */
public interface IOSModuleControl extends IDynamicObjectControl<IOSModule, IModuleFileLocate>, IOSSubControl {

    /**
     * The implementor of this method should be able to add a module to it's internal list of modules. This only
     * applies to dynamic modules. If the OS supports that information about the modules and their names can be
     * retrieved by breakpoints then we would be able to get the name and this information will be added to a
     * list containing the dynamic modules.
     * @param filenamepathname the {@link IPathString} of a operating system utility that we have support for.
     * @return the name of the {@link IConnectionPath}
     */
    String getModuleName(IPathString filenamepathname, IConnection connection) throws DebugException;

}
