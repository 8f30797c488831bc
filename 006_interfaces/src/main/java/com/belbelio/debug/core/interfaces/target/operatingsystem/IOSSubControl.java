package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * IOSSubControl is to be used in common between abstraction classes in order
 * to allow control being passed between classes that are related to operating
 * system abstraction.
 */
public interface IOSSubControl {
    /**
     * This method is used by operating systems to indicate that
     * the control are required to be enabled or disabled, this
     * applies to all classes that implement this interface.
     * @param context The context to use.
     */
    void enableControl(@NonNull IExecutionContext context) throws DebugException;

    /**
     * This method is used by operating systems to indicate that
     * the control are required to be enabled or disabled, this
     * applies to all classes that implement this interface.
     * @param context The context to use.
     */
    void disableControl(@NonNull IExecutionContext context) throws DebugException;

    /**
     * This method is used by operating systems to indicate that
     * any cleanup related to the control of classes implementing
     * this interface should be carried,
     * @param context The context to use.
     */
    void cleanupControl(@NonNull IExecutionContext context) throws DebugException;

}
