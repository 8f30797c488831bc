package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Operations for running a program backwards.
 */
public interface IReverseRunControl
{

 /**
  * Steps back the specified context over a number of instructions.
  * 
  * @param context
  *            the thread to run back
  * @param stepCount
  *            the number of instructions to step back through
  * @param waitForStop
  *           {@code true} if the operation is synchronous (i.e., block until the run
  *           returns).
  *           
  * @throws TargetException
  * @throws ExecutionException
  * @throws DebugException
  */
 void reverseStep(@NonNull IExecutionContext context, int stepCount, boolean waitForStop)
           throws DebugException, ExecutionException, TargetException;

 /**
  * Runs back the specified context.
  * 
  * @param context
  *            the thread to run backwards
  * @param waitForStop
  *           {@code true} if the operation is synchronous (i.e., block until the run
  *           returns).
  *           
  * @throws TargetException
  * @throws ExecutionException
  * @throws DebugException
  * 
  * @see #runBackWithTimeout(IExecutionContext, ICancelChecker, long)
  */
 void reverseRun(@NonNull IExecutionContext context, boolean waitForStop)
           throws DebugException, ExecutionException, TargetException;

 /**
  * Runs back the specified context synchronously.
  *
  * @param context
  * @param cancelChecker
  *           used to cancel
  * @param maximumRunBackCount
  *           the limit of the run back, after which a timeout exception is thrown.
  *           
  * @throws TimeOutException
  * @throws OperationCancelledException
  * @throws ExecutionException
  * @throws DebugException
  * 
  * @see #reverseRun(IExecutionContext, boolean)
  */
 void runBackWithTimeout(@NonNull IExecutionContext context, final ICancelChecker cancelChecker, final long maximumRunBackCount)
           throws TimeOutException, OperationCancelledException, ExecutionException, DebugException;
}
