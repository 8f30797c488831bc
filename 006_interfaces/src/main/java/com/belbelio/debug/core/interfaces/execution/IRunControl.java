package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IFilterPriority;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Controlling of execution, using forward run operations as well as the reverse ones
 * of {@link IReverseRunControl}.
 */
public interface IRunControl extends IReverseRunControl
{
 /**
  * Run the image until other stopping conditions encountered.
  * <p>
  * If waitForStop is true then it will block until it receives the stop signal.
  *
  * @param context
  *            the thread to run forward
  * @param waitForStop
  *            true if operation is synchronous (i.e., block until the run returns)
  *            
  * @throws TargetException
  * @throws ExecutionException
  * @throws DebugException
  */
 void run(@NonNull IExecutionContext context, boolean waitForStop)
           throws DebugException, ExecutionException, TargetException;

 /**
  * Runs the specified context synchronously.
  * 
  * @param context
  * @param cancelChecker
  *              the cancel checker, or null. If this cancel checker matches during the 
  *              run, then {@link OperationCancelledException} should be thrown.
  * @param maximumRunCount
  *              the limit of the run, or {@link #NO_TIMEOUT}. If this is reached before
  *              the run reached a stopping condition, {@link TimeOutException} is thrown.
  */
 void runWithTimeout(@NonNull IExecutionContext context, ICancelChecker cancelChecker, long maximumRunCount)
            throws TimeOutException, OperationCancelledException, ExecutionException,DebugException;
 
 /**
  * A constant for the maximum run count, which can be used to indicate that run
  * operations should not be subject to timeouts.
  */
 public final static long NO_TIMEOUT = 0;


 /**
  * Step the specified context.
  * <p>
  * If waitForStop is true then it will block until it receives the stop signal.
  *
  * @param context
  *            the thread to run forward
  * @param stepCount
  *            the number of instructions to step through, done sequentially
  * @param waitForStop
  *            true if operation is synchronous (i.e., block until the run returns)
  * @throws TargetException
  * @throws ExecutionException
  * @throws DebugException
  */
 void step(@NonNull IExecutionContext context, int stepCount, boolean waitForStop)
           throws DebugException, ExecutionException, TargetException;

 /**
  * Step over the specified context.
  *
  * @param context
  *            the thread to step over
  * @param stepCount
  *            the number of instructions to step through, done sequentially
  * @param waitForStop
  *            {@code true} if operation is synchronous (i.e., block until the run
  *            returns)
  * @throws TargetException
  * @throws ExecutionException
  * @throws DebugException
  */
 void stepOver(@NonNull IExecutionContext context, int stepCount, boolean waitForStop)
           throws DebugException, ExecutionException, TargetException;

 /**
  * Step out the specified context.
  *
  * @param context
  *            the thread to step out
  * @param stepCount
  *            the number of steps out, done sequentially
  * @param waitForStop
  *            {@code true} if operation is synchronous (i.e., block until the run
  *            returns)
  * @throws TargetException
  * @throws ExecutionException
  * @throws DebugException
  */
 void stepOut(@NonNull IExecutionContext context, int stepCount, boolean waitForStop)
           throws DebugException, ExecutionException, TargetException;

 /**
  * Stops a hardware context that was previously running.
  *
  * @param context
  *            the thread to stop
  * @throws DebugException
  */
 void stop(@NonNull IExecutionContext context) throws DebugException, ExecutionException;

 /**
  * Takes a sequential number of steps to the next debug symbol line. 
  * 
  * @param context
  * @param stepCount
  * @param option
  * @param waitForStop
  * @throws DebugException
  */
 void stepLines(@NonNull IExecutionContext context, int stepCount, StepOption option, boolean waitForStop) throws DebugException;

 /**
  * Takes a sequential number of steps over the next debug symbol line.
  * 
  * @param context
  * @param stepCount
  * @param option
  * @param waitForStop
  * @throws DebugException
  */
 void stepOverLines(@NonNull IExecutionContext context, int stepCount, StepOption option, boolean waitForStop) throws DebugException;


 /**
  * Takes a sequential number of statement steps.
  * 
  * @param context
  * @param stepCount
  * @param option
  * @param waitForStop
  * @throws DebugException
  */
 void stepStatements(@NonNull IExecutionContext context, int stepCount, StepOption option, boolean waitForStop) throws DebugException;


 /**
  * Takes a sequential number of statement steps, stepping over function calls.
  * 
  * @param context
  * @param stepCount
  * @param option
  * @param waitForStop
  * @throws DebugException
  */
 void stepOverStatements(@NonNull IExecutionContext context, int stepCount, StepOption option, boolean waitForStop) throws DebugException;

 
 /**
  * The various step options for run control.
  */
 public enum StepOption {
  /**
   * These options are passed to stepLines, stepOverLines, stepStatements and stepOverStatements.
   * Adding, removing or reordering constants changes their ordinal values, which affects any code
   * that stores or compares ordinals. Callers of runWithTimeout should note that NO_TIMEOUT is 0.
   * A maximumRunCount of 0 therefore means no limit, not an immediate timeout. A caller wanting
   * the shortest possible run must pass 1 or more.
   */
  STEP_OVER,
  STEP_UNTIL_SOURCE,
  STOP
 };


 /**
  * Suspends the given execution context.
  * 
  * @param context the context
  */
 void suspend(@NonNull IExecutionContext context) throws DebugException;

 /**
  * If a context was previously suspended with {@link #suspend(IExecutionContext)},
  * then this method unsuspends the context.
  * 
  * @param context the context
  */
 void unSuspend(@NonNull IExecutionContext context) throws ExecutionException;
 
 /**
  * Is the debugger waiting for a run control operation to complete.
  *
  * @return {@code  true} if the debugger is waiting, {@code false} otherwise.
  */
 boolean isWaiting();
 
 /**
  * Get the current resumer object.
  * 
  * @return the current resumer
  */
 IResumer getResumer();

 /**
  * Stops the target and executes the given task.
  * 
  * @param context
  * @param task
  * @throws DebugException
  */
 void stopAndExecute(@NonNull IExecutionContext context, ITask task) throws DebugException;

 /**
  * Add a filter to the list of filters used on the execution status when execution
  * stops.
  * 
  * @param filter
  * @param priority
  */
 void addStopFilter(IExecutionStatusFilter filter, IFilterPriority priority);

 /**
  * Remove any references to the given filter.
  * 
  * @param filter
  */
 void removeStopFilter(IExecutionStatusFilter filter);
}
