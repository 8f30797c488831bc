/*
 * Session event listing the execution contexts reported by a state change.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.IExecutionContext;
import com.belbelio.debug.osext.IExecutionContextStateEvent;

import java.util.Collections;
import java.util.List;

class ECStateChangedEvent extends SessionEvent implements IExecutionContextStateEvent {

  private final List<IExecutionContext> contexts;

  ECStateChangedEvent( final IDebugSession session, final List<IExecutionContext> contexts ) {
    super(session);
    // The list is wrapped read-only, not copied, so later changes to the caller's list still show
    // through.
    this.contexts = Collections.unmodifiableList(contexts);
  }

  @Override
  public List<IExecutionContext> getExecutionContexts() {
    return contexts;
  }
}
