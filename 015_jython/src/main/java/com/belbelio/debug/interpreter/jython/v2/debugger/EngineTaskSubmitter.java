package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Debug methods of the Debugger class must run in the Debug Engine thread. This class provides an invocation handler
 * and helper classes that are used with Java dynamic proxy which allows a method invocation to be intercepted and
 * executed in the desired thread context.
 * <p>
 * The {@link #invoke(Object, Method, Object[])} method implementation submits the method call to the <i>Connection</i>
 * object (debug engine). If any exception is thrown by the called method then this is propagated back to the caller.
 */
class EngineTaskSubmitter implements InvocationHandler
{
    private final IConnectionProvider provider;

    public EngineTaskSubmitter(IConnectionProvider provider)
    {
        this.provider = provider;
    }

    /**
     * IEngineTask.run may only throw DebugException, so any Throwable is carried through in this
     * wrapper. invoke always unwraps it, so its placeholder message never reaches callers.
     */
    private static class WrappedExceptionInDebugException extends DebugException
    {
        Throwable wrapped;
        
        WrappedExceptionInDebugException(Throwable t)
        {
            super(new UnlocalisedMessage("Ignored message"));
            wrapped = t;
        }       
    }

    /**
     * Invocation handler that executes a Method call on the target object. Unless the method is annotated with
     * {@link RunOutsideTheEngineThread}, it will be called via the Debug Engine thread.
     * 
     * @param proxy proxy instance, not used
     * @param method method to be executed by the engine thread
     * @param args method arguments
     * @return return value from calling the declared method
     * @throws Throwable throws exception that was thrown by the called method
     */
    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable
    {
        try
        {
            try
            {
                // Not all debugger operations need to be run in engine thread
                if (method.isAnnotationPresent(RunOutsideTheEngineThread.class))
                {
                    try
                    {
                        // Annotated methods run directly on the calling thread, bypassing the
                        // engine.
                        return method.invoke(provider, args);
                    }
                    catch (InvocationTargetException e)
                    {
                        // Rethrows the method's own exception rather than the reflection wrapper.
                        throw e.getTargetException();
                    }
                }

                IConnection connection = provider.getConnection();
                // Runs the call on the engine thread and passes its return value back to the
                // caller.
                return connection.execute(new IEngineTask<DebugException, Object>()
                {
                    @Override
                    public Object run() throws DebugException
                    {
                        try
                        {
                            return method.invoke(provider, args);
                        }
                        catch (InvocationTargetException e)
                        {
                            throw new WrappedExceptionInDebugException(e.getTargetException());
                        }
                        catch (Throwable e)
                        {
                            throw new WrappedExceptionInDebugException(e);
                        }
                    }
                });
            }
            catch (WrappedExceptionInDebugException e)
            {
                // Restores the exact exception thrown inside the engine task.
                throw e.wrapped;
            }
        }
        catch (DebugException e)
        {
            // DebugExceptions, including those from the target method, reach the caller unchanged.
            throw e;
        }
        catch (Throwable e)
        {
            // Any other Throwable becomes a Jython interpreter exception with the original as its
            // cause. e.getMessage() may be null.
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(new UnlocalisedMessage(e.getMessage()), e);
        }
    }
}
