package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class which runs the methods in the debug engine thread.
 *
 * The workhorse of the class is the invoke method. It submits a task in the debug engine thread which calls
 * the methods of its field provider.
 * <p>
 * Methods which need to query the engine are run in the engine thread. Methods that must not run
 * there are annotated with the {@link RunOutsideTheEngineThread } annotation.
 *
 */
class EngineTaskSubmitter<T> implements InvocationHandler {

    /**
     * Local exception which ought to be used in the proxy classes to wrap any other exception.
     * The main reason to use wrapping is to make sure that the proxy method won't throw just
     * any exception, but only exceptions having compatible hierarchy with the interface class hierarchy.
     * Otherwise an {@link java.lang.reflect.UndeclaredThrowableException UndeclaredThrowableException} would be thrown.
     *
     */
    private static class WrappedExceptionInDebugException extends DebugException {
        /** The real exception.
         */
        Throwable wrapped;

        /** Standard exception constructor.
         *
         * @param t the real exception.
         */
        WrappedExceptionInDebugException(Throwable t) {
            // This message is never shown, because invoke unwraps the exception before it leaves
            // the proxy.
            super(new UnlocalisedMessage("Ignored message"));
            wrapped = t;
        }
    }

    private final T provider;

    /**
     * Only constructor.
     *
     * @param provider is where the methods call are directed.
     */
    public EngineTaskSubmitter(T provider) {
        this.provider = provider;
    }

    /**
     * This method is one of the multiple implementations of the {@link InvocationHandler#invoke(Object, Method, Object[]) }
     * method. Methods not annotated by {@link RunOutsideTheEngineThread} are executed in the debug engine thread.
     *
     * Methods annotated by {@link RunOutsideTheEngineThread} are executed in the thread doing this
     * call.
     *
     * @param proxy - not used
     * @param method - the executed interface method
     * @param args the method arguments
     * @return the result of the invocation.
     *
     * @see InvocationHandler#invoke
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        try {
            try {
                // The Method passed to a proxy handler belongs to the interface, so the annotation
                // must be on the interface declaration.
                if (!method.isAnnotationPresent(RunOutsideTheEngineThread.class)) {
                    IConnection connection = ((ConnectionProvider) provider).getConnection();
                    return connection.execute(new IEngineTask<DebugException, Object>() {

                        @Override
                        public Object run() throws DebugException {
                            try {
                                // The provider must implement the proxied interface, or the
                                // reflective call fails.
                                return method.invoke(provider, args);
                            } catch (InvocationTargetException e) {
                                // The engine task may only throw DebugException, so the real cause
                                // is carried inside a wrapper and unwrapped further down.
                                throw new WrappedExceptionInDebugException(e.getTargetException());
                            } catch (Throwable e) {
                                throw new WrappedExceptionInDebugException(e);
                            }
                        }
                    });


                } else {
                    try {
                        return method.invoke(provider, args);
                    } catch (InvocationTargetException e) {
                        // The target exception is rethrown so that callers see the real cause
                        // instead of InvocationTargetException.
                        throw e.getTargetException();
                    }
                }
            } catch (WrappedExceptionInDebugException e) {
                // give the real exception rather than the wrapped one.
                throw e.wrapped;
            }
            // Debug exceptions pass through
        } catch (DebugException e) {
            // A DebugException passes through unchanged, including one raised by
            // connection.execute. Any other throwable becomes an interpreter exception that keeps
            // the original as its cause.
            throw e;
        } catch (Throwable e) {
            // Any other exception is reported as an interpreter exception.
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(new UnlocalisedMessage(e.getMessage()), e);
        }

    }

}
