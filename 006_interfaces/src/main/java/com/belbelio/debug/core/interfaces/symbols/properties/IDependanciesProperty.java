package com.belbelio.debug.core.interfaces.symbols.properties;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryDependency;

import java.util.List;

/**
 * This property relates to a module describing its dependancies
 */

public interface IDependanciesProperty 
{

    /**
     * Check if we have any dependencies.
     * @return <code>true</code> if there is a dependency list, <code>false</code> otherwise.
     * @throws DebugException
     */
    public boolean hasDependencies() throws DebugException;

    /**
     * @return the set of dependencies
     * @throws DebugException
     */
    public List<IDynamicLibraryDependency> getDependencies() throws DebugException;

    /**
     * Set the list of dependencies for this property.
     * 
     * @param dependenceies  The list of dependencies to set.
     * @throws DebugException
     */
    public void setDependencies(List<IDynamicLibraryDependency> dependenceies) throws DebugException;
}
