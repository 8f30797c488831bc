package com.belbelio.debug.dtsl.interfaces;

/* An interface to encapsulate trace status information.
 * This is sent to ITraceListeners to report trace information.  
 */
public interface ITraceGenericStatusEvent {

}
