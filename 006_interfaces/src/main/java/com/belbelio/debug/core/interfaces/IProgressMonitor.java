package com.belbelio.debug.core.interfaces;

import com.belbelio.text.IFormattedMessage;

/**
 * Interface used by components that need to report progress to and check for cancellation by the
 * user.
 * <p>
 * The lifecycle of a progress monitor is as follows:
 * <ul>
 * <li>The <code>beginTask</code> method must be called to activate the monitor
 * <li>The <code>subTask</code> method may be called any number of times to reflect progress
 * <li>The <code>worked</code>, <code>internalWorked</code>, and <code>isCanceled</code> methods may
 * be called any number of times to reflect ongoing work
 * <li>The <code>done</code> method is called at the end of the progress monitor's life cycle to
 * indicate that the operation tracked by this monitor has finished (regardless of whether the
 * operation was canceled and the amount of work requested was performed)
 * </ul>
 * 
 */
public interface IProgressMonitor extends ICancelChecker
{
    /**
     * Accepts notification that a significant piece of work representing the given number of ticks
     * has just been completed.
     * <p>
     * This method can be used to report a large quantum of progress at one time, or to report
     * progress in equal ticks of work.
     * </p>
     * <p>
     * Note: The use of this method to report a large amount of work before the job is begun, may
     * exhibit unexpected results, and is not recommended.
     * </p>
     * <p>
     * This method is only valid for a monitor:
     * <ul>
     * <li>After <code>beginTask</code> has been called</li>
     * <li>Before <code>done</code> is called</li>
     * </ul>
     * </p>
     * 
     * @param work a non-negative number of ticks representing the amount of work completed
     * @see #beginTask(IFormattedMessage, int)
     * @see #worked(int)
     */
    void internalWorked(long work);

    /**
     * Notifies that a subtask of the main task is beginning, giving its (formatted) name.
     * <p>
     * This name can be <code>null</code> so clients must tolerate null arguments.
     * </p>
     * <p>
     * This method is only valid for a progress monitor:
     * <ul>
     * <li>After <code>beginTask</code> has been called</li>
     * <li>Before <code>done</code> is called</li>
     * </ul>
     * </p>
     * 
     * @param name The sub-task name. May be <code>null</code>
     */
    void subTask(IFormattedMessage name);

    /**
     * Accepts notification that a significant piece of work has just been completed.
     * <p>
     * This method can only be used to report progress in equal ticks of work. The initial amount of
     * work is specified in <code>IProgressMonitor.beginTask</code>. The amount of work completed can
     * exceed the total by any amount.
     * </p>
     * <p>
     * This method is only valid for a progress monitor:
     * <ul>
     * <li>After <code>beginTask</code> has been called</li>
     * <li>Before <code>done</code> is called</li>
     * </ul>
     * </p>
     * 
     * @param work the amount of work (a non-negative number) done in the task since the last call
     *            to worked to beginTask.
     * @see #internalWorked(long)
     */
    void worked(int work);

    /**
     * Notifies the beginning of a main task. There is no restriction on the number of times this
     * method may be called. The number of times it is called must match the number of calls to
     * done(). The flow between beginTask()..done() is that clients do
     * <tt>beginTask, subTask, subTask, ..., internalWorked, ..., worked, internalWorked, subTask... done()</tt>.
     * <p>
     * beginTask should be called when you know in advance how much work needs to be done.
     * <p>
     * Progress monitor implementations are allowed to be stateful. The correct use of beginTask()
     * will re-initialize the state of the monitor.
     * <p>
     * If beginTask() is called in the middle of an existing running operation, the monitor state
     * prior to the call (task name, total work, work completed, etc.) should be stored on a stack
     * with beginTask() pushing these variables onto it and done() popping out the top item and
     * putting it into the active state (discarding the internally collected state).
     * 
     * @param name a main task name; used to convey progress state to the user.
     *            Must not be <tt>null</tt>.
     * @param work an estimation of the work to be done as an integer positive number of
     *            <em>ticks</em>; used to convey progress state to the user. Must be non-negative.
     */
    void beginTask(IFormattedMessage name, int work);

    /**
     * Notifies that the work is done; that is, either the main task is completed or the user
     * canceled it. This method may be called more than once (subsequent calls are ignored).
     * <p>
     * After done is called the monitor cannot be reused and callers must start over by calling
     * <code>beginTask</code> again.
     * </p>
     */
    void done();

}
