package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.files.IFileLocate;
import com.belbelio.debug.core.interfaces.files.IPathString;

import java.util.List;

/**
 * T is the kind of dynamic object tracked; L is the locator that getLibraryLocate returns.
 * IDynamicLibraryControl binds these to IDynamicLibrary and ILibraryFileLocate, and
 * IOSModuleControl binds them to IOSModule and IModuleFileLocate. Adding, deleting and symbol
 * loading or unloading are scoped to an execution context, while listObjects, findObject and
 * isAppropriateObject take none. isAppropriateObject may throw FeatureNotSupportedException, so
 * callers must handle a control that cannot answer.
 */
public interface IDynamicObjectControl<T extends IDynamicObject,L extends IFileLocate> {

    /**
     * Obtains the current list of shareable data shared objects
     *
     * @return an instance of {@link List}, with current shared library information
     * @throws DebugException
     */
    public List<T> listObjects() throws DebugException;

    /**
     * Allows a caller to add a library from the shared framework which keeps track of it and
     * synchronizes with related analysis model added by other participating vendors. Care must
     * be taken to ensure that the {@link T#getBaseAddress()} in considered,
     * @param executionContext  which this library is associated with
     * @param newLibrary        to track
     * @throws DebugException
     */
    public void addObject(IExecutionContext executionContext, T newLibrary) throws DebugException;

    /**
     * Allows a caller to remove an entry from the shared framework, for which it is known that
     * the library has been unloaded
     * @param executionContext  which the library is associated with
     * @param oldLibrary        to remove
     * @throws DebugException
     */
    public void deleteObject(IExecutionContext executionContext, T oldLibrary) throws DebugException;

    /**
     * Obtains a flag which defines if the {@link IPathString} is for this
     * shared library
     * @param libraryPath   to check
     * @return  <code>true</code> is this library is is likely to hold the library
     */
    public boolean isAppropriateObject(IPathString libraryPath) throws FeatureNotSupportedException, DebugException;

    /**
     * Interface for locating the shared library on the local system that is running the app
     * @return  and instance of {@link ILibraryFileLocate}
     **/
    public L getLibraryLocate();

    /**
     * Obtains a shared library from the string name specified
     * @param libraryPath   to locate
     * @return  an instance of {@link T} from a populated list
     * @throws DebugException
     */
    public T findObject(IPathString libraryPath) throws DebugException;

    /**
     * Allows this library to load symbols from the program it is associated with
     * @param executionContext  which shared library is associated with
     * @param object            to load symbols for
     * @param pathname          of the object
     * @throws DebugException
     */
    public void loadSymbolsForObject(IExecutionContext executionContext, T object, IPathString pathname) throws DebugException;

    /**
     * For the shared library specified, calling this method will remove the symbols for the file
     * specified
     * @param executionContext  which the library is associated with
     * @param oldLibrary        to unload symbols for
     * @throws DebugException
     */
    public void unloadSymbolsForObject(IExecutionContext executionContext,
            T oldLibrary) throws DebugException;

    /**
     * For all the shared libraries current loaded, unload their symbols from the hosting debugger
     * session
     * @param executionContext  which the libraries are associated with
     * @throws DebugException
     */
    public void unloadAllSymbols(IExecutionContext executionContext) throws DebugException;

    /**
     * Indicates if this shared library control is currently active
     * @return <code>true</code> if it is actively tracking shared libraries
     */
    public boolean isActive();

}
