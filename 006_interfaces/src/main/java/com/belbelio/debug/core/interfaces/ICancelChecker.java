package com.belbelio.debug.core.interfaces;

/**
 * Interface to be implemented by components that support the facility to be canceled.
 */
public interface ICancelChecker
{
    /**
     * Returns whether the operation tracked by the receiver has been canceled.
     * <p>
     * Long-running operations should check this property from time to time if they can be canceled
     * and exit immediately if the answer is true.
     * <p>
     * 
     * @return true if the component has been canceled, false otherwise.
     */
    boolean isCanceled();
}
