/*
 * Read-only view of one execution context: its identifier, state, name and kind.
 */
package com.belbelio.debug.osext;

public interface IExecutionContext {

  long getIdentifier();

  ExecutionContextState getState();

  String getName();

  ExecutionContextKind getKind();
}
