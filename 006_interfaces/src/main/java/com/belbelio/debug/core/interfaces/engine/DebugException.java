package com.belbelio.debug.core.interfaces.engine;

import com.belbelio.text.FormattedException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * Parameters and returns in this class are treated as non-null by FindBugs unless marked
 * otherwise.
 */
@DefaultAnnotation(NonNull.class)
public class DebugException extends FormattedException
{
    /**
     * There are two constructor pairs, for formatted and plain messages, each with an optional
     * cause.
     */
    public DebugException(IFormattedMessage formattedMessage)
    {
        super(formattedMessage);
    }

    public DebugException(IFormattedMessage formattedMessage, Throwable cause)
    {
        super(formattedMessage, cause);
    }

    public DebugException(IMessage formattedMessage)
    {
        super(formattedMessage);
    }

    public DebugException(IMessage formattedMessage, Throwable cause)
    {
        super(formattedMessage, cause);
    }    

    /**
     * Attaches the thread and stack that submitted a task which failed with this exception on
     * another thread, so the printed trace also shows where the task was submitted.
     *
     * @param thread the submitting thread
     * @param callerStack the stack of the submitter, innermost frame first
     */
    public void setAsyncCallerStack(Thread thread, List<StackTraceElement> callerStack)
    {
        final Throwable caller = new Throwable("submitted by thread " + thread.getName()); //$NON-NLS-1$
        caller.setStackTrace(callerStack.toArray(new StackTraceElement[callerStack.size()]));
        addSuppressed(caller);
    }
}
