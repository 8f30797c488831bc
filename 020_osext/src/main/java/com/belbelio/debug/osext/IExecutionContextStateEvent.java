/*
 * Session event carrying the execution contexts reported by a state change.
 */
package com.belbelio.debug.osext;

import java.util.List;

public interface IExecutionContextStateEvent extends ISessionEvent {
  List<IExecutionContext> getExecutionContexts();
}
