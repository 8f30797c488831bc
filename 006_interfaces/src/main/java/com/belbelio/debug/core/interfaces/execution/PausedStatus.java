package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * An object used to store the result of executed tasks on the running target.
 */
@DefaultAnnotation(NonNull.class)
public class PausedStatus extends ExecutionStatus {
 
 /**
  * Constructor for a paused status instance.
  * 
  * @param connection
  * @param execContext
  */
 protected PausedStatus(final IConnection connection, final IExecutionContext execContext)
 {
    // Protected, unlike the sibling status constructors, so subclasses outside this package can
    // build on it.
    super(connection, execContext);
    setPaused(true);
 }

 @Override
 public IExecutionStatus createCopy() throws DebugException
 {
    // The paused flag comes from the constructor, not from the source object. Later changes to the
    // original are not copied.
    return new PausedStatus(getConnection(), getExecutionContext());
 }
}
