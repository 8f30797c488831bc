/*
 * Receives core ExecutionStateChangedEvents from the debug service, wraps each reported status in
 * an ExecutionContext and passes the list to an IExecutionContextStateListener as an
 * ECStateChangedEvent. DebugSession builds one observer when adding and another when removing, so
 * equality and hash code depend only on the listener.
 */
package com.belbelio.debug.osext.impl;

import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.ISingleEventObserver;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.osext.IDebugSession;
import com.belbelio.debug.osext.IExecutionContext;
import com.belbelio.debug.osext.IExecutionContextStateListener;

import java.util.ArrayList;
import java.util.List;

class ECStateChangedObserver implements ISingleEventObserver<ExecutionStateChangedEvent>
{
  private final IDebugSession session;
  private final IExecutionContextStateListener listener;

  ECStateChangedObserver( final IDebugSession session, final IExecutionContextStateListener listener ) {
    // A null listener is rejected early because equals, hashCode and observeEvent all dereference
    // it.
    if(listener == null){ throw new NullPointerException("listener can't be null");}
    this.session = session;
    this.listener = listener;
  }

  @Override
  public Class<ExecutionStateChangedEvent> getEventClass() {
    // Tells the debug service which event type this observer receives.
    return ExecutionStateChangedEvent.class;
  }

  @Override
  public void observeEvent( final ExecutionStateChangedEvent event )
  {
    // An event is forwarded if its state is consistent or if no consistent state is expected; an
    // inconsistent event that expects consistency is dropped without notifying the listener.
    if ( event.isConsistentState() || !event.expectingConsistentState() ) {
      final List<IExecutionStatus> statuses = event.getExecutionContextExecutionStatuses();
      final List<IExecutionContext> contexts = new ArrayList<IExecutionContext>(statuses.size());
      for ( final IExecutionStatus status : statuses ) contexts.add(new ExecutionContext(status));
      listener.executionContextStateChanged(new ECStateChangedEvent(session,contexts));
    }
  }

  @Override
  public int hashCode() {
    return listener.hashCode();
  }

  @Override
  public boolean equals( final Object obj ) {
    if ( obj instanceof ECStateChangedObserver ) {
      final ECStateChangedObserver observer = (ECStateChangedObserver)obj;
      return observer.listener.equals(listener);
    }
    return false;
  }
}
