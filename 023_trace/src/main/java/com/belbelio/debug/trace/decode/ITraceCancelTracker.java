/*
 * Lets trace work poll whether its operation has been cancelled.
 */
package com.belbelio.debug.trace.decode;

public interface ITraceCancelTracker {
    
    boolean isCanceled();

}
