package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Implementers of this interface will resume execution after a stop.
 */
public interface IResumer
{

 /**
  * Perform a resume operation in a safe and controlled way.
  *
  * @param context
  * @throws DebugException
  */
 void resumeOperation(@NonNull IExecutionContext context) throws DebugException;

 /**
  * Returns {@code true} if the resume operation should resume the execution, or
  * {@code false} otherwise.
  * 
  * @param context
  * @throws DebugException
  */
 boolean shouldResume(@NonNull IExecutionContext context) throws DebugException;

 /**
  * Do all setup required before issuing a resume operation.
  *
  * @param context
  * @throws DebugException
  */
 void setupResumeOperation(@NonNull IExecutionContext context) throws DebugException;

 /**
  * Finish any resume operations.
  *
  * @param context
  * @throws DebugException 
  */
 void cleanup(IExecutionContext context) throws DebugException;

 /**
  * Cancel any pending resume operation(s).
  * 
  * @param context
  *            the threads context
  */
 void cancelPendingOperation(@NonNull IExecutionContext context);

 /**
  * Should we step before running
  * 
  * @param context the context to step
  * @param useStep if <code>true</code> then step the thread before running. If
  *                <code>false</code> do not perform this step.
  */
 void setStepBeforeRunning(@NonNull IExecutionContext context, boolean useStep);
}
