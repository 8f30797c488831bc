/*
 * Base type for stop-mode thread execution contexts, adding an optional sub-identifier and
 * property keys that link a stop-mode thread to real contexts. getTargetExecutionContext maps a
 * stop-mode context to the context that debug operations should run on, preferring the underlying
 * context and falling back to the creating one. isActiveContext reports whether such an underlying
 * context is attached. Equality, hashing and ordering add the sub-identifier from the context
 * properties to the base identity, so threads that share a base identity but have different
 * sub-identifiers stay distinct.
 */
package com.belbelio.debug.os.stopmode.threads;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.AbstractExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public abstract class StopModeThread extends AbstractExecutionContext
{
    public StopModeThread(long identifier, ExecutionContextKind kind, String name)
    {
        super(identifier, kind, name);
    }

    /**
     * The main thread execution context to get it from the OS thread that was created.
     */
    public static final PropertyKey<IExecutionContext> CREATING_EXEC_CONTEXT = new PropertyKey<IExecutionContext>(
                    "__CREATING_EXEC_CONTEXT");

    /**
     * The debuggable execution context where to execute debug operations.
     */
    public static final PropertyKey<IExecutionContext> UNDERLYING_EXEC_CONTEXT = new PropertyKey<IExecutionContext>(
                    "__STOP_MODE_UNDERLYING_CONTEXT");

    /**
     * A property that specifies if the execution context is a stop mode thread.
     */
    public static final PropertyKey<Boolean> IS_STOP_MODE_CONTEXT = new PropertyKey<Boolean>("IS_STOP_MODE_CONTEXT");

    /**
     * The execution context to give to the OS to get the list of threads
     */
    public static final PropertyKey<IExecutionContext> OS_EXEC_CONTEXT = new PropertyKey<IExecutionContext>(
                    "__OS_EXEC_CONTEXT");

    /**
     * Convert an execution context to an execution context that is debuggable and that represent the same thing.
     * 
     * @param execContext
     *            the execution context thread to convert.
     * @return the debuggable execution context or the context given in parameter.
     * @throws DebugException
     */
    public static final IExecutionContext getTargetExecutionContext(IExecutionContext execContext)
                    throws DebugException
    {
        // Contexts that lack the flag, or have it set to false, are returned unchanged, so the
        // method can be called on any context.
        IProperties props = execContext.getContextProperties();
        if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT)
                        && props.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT))
        {
            // An attached underlying context wins; otherwise the creating context stands in for
            // it.
            if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
            {
                return props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
            }
            else
            {
                return props.getProperty(StopModeThread.CREATING_EXEC_CONTEXT);
            }
        }
        else
        {
            return execContext;
        }
    }

    public boolean isActiveContext() throws PropertyException, DebugException
    {
        // Mirrors the test in getTargetExecutionContext: a stop-mode thread is active only when it
        // has an underlying context, and a context that is not stop-mode is always active.
        IProperties props = getContextProperties();
        if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT)
                        && props.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT))
        {
            if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }

    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // A missing sub-identifier adds 0, so with base hash h and sub-identifier 3 the result is
        // 31*h+3, and with none it is 31*h.
        result = prime * result + ((getSubId() == null) ? 0 : getSubId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // The exact-class check keeps two different subclasses from comparing equal, even when the
        // base equality passes.
        if (getClass() != obj.getClass())
            return false;
        StopModeThread other = (StopModeThread)obj;
        if (getSubId() == null)
        {
            if (other.getSubId() != null)
                return false;
        }
        else if (!getSubId().equals(other.getSubId()))
            return false;
        return true;
    }

    public Integer getSubId()
    {
        Integer id = null;
        // Property read failures are swallowed, so an unreadable sub-identifier is treated the
        // same as an absent one and yields null.
        if (getContextProperties().contains(ExecutionContextProperties.SUB_IDENTIFIER))
        {
            try
            {
                id = getContextProperties().getProperty(ExecutionContextProperties.SUB_IDENTIFIER);
            }
            catch (PropertyException e)
            {
            }
            catch (DebugException e)
            {
            }
        }
        return id;
    }

    @Override
    public int compareTo(IExecutionContext o)
    {
        int result = super.compareTo(o);
        // The sub-identifier only breaks ties left by the base ordering, and only when both sides
        // have one; for example, equal base order with sub-identifiers 2 and 5 gives a negative
        // result.
        if (result == 0 && o instanceof StopModeThread && getSubId() != null && ((StopModeThread)o).getSubId() != null)
        {
            return Integer.valueOf(getSubId()).compareTo(Integer.valueOf(((StopModeThread)o).getSubId()));
        }
        return result;
    }
}
