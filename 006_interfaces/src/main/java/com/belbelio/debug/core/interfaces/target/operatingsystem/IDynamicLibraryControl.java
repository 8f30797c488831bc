package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.io.File;

/**
 * This interface represents the control of dynamic libraries (shared objects)
 * from the operating system dynamically
 */
public interface IDynamicLibraryControl extends
        IDynamicObjectControl<IDynamicLibrary,ILibraryFileLocate> {

    /**
     * Allows the more advanced debugger engines to notify the UI that a
     * user needs to locate on their local filing system, a library
     * @param executionContext  which the library is related to
     * @param libraryName       the requested shared library
     * @param textBase          the base address of the in-memory target text segment
     * @throws DebugException
     */
    void imageLoaded(IExecutionContext executionContext, File libraryName, IAddress textBase) throws DebugException;

    /**
     *  Gets the state of if debugging should occur on the dynamic linker code
     * @return  <code>true<code> if the it stops on dynamic link, <code>false</code> if not
     */
    boolean getStopOnDynamicLinkerBreakpoint();

    /**
     * Sets the state of if debugging should occur on the dynamic linker code
     * @param stopOnDynamicLinker <code>true</code> for stop on dynamic link, <code>false</code> for not
     */
    void setStopOnDynamicLinkerBreakpoint(boolean stopOnDynamicLinker);

    /**
     * Allows the reloading of the libraries known to the system
     * @param executionContext  for an execution context to use
     * @throws DebugException
     */
    void reset(IExecutionContext executionContext) throws DebugException;

    /**
     * Has no documented contract beyond its signature. Implementations decide what to reload for
     * the given execution context, and a failure surfaces as DebugException. It sits beside reset,
     * which reloads all known libraries for a context.
     */
    void reloadImage(IExecutionContext executionContext) throws DebugException;

    /**
     * Set the automatic loading of shared libraries mechanism
     * @param enabled
     */
    void setAutoLoadSharedLibrary(boolean enabled);

    /**
     * Gets the automatic loading of shared libraries flag
     */
    boolean getAutoLoadSharedLibrary();

}
