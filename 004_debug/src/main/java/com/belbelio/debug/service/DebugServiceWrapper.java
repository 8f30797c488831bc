/*
 * Dispatches each method call on the IDebugService dynamic proxy to a target provider, deciding
 * per method how to run it. Methods marked ThreadSafe run at once on the calling thread; all
 * others go through the single threader. A method marked Interrupt first cancels and interrupts a
 * call already in progress. Each reflective call can be traced with its duration, and exceptions
 * thrown by the target are unwrapped before they reach the caller.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.Strings;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dynamic Proxy class used to implement {@link IDebugService} in @{link
 * DebugService}
 */
public class DebugServiceWrapper implements InvocationHandler {

    /**
     * Logs under the DebugService class name rather than this class.
     */
    private static final Log log = LogFactory.getLog(DebugService.class);

    private final IDebugServiceProvider target;
    private final SingleThreader singleThreader;

    /**
     * Create an invocation handler
     * 
     * @param target
     *            The target object that all calls will be delegated to
     * @param singleThreader
     *            The object that is used to ensure thread-safety
     */
    public DebugServiceWrapper(final IDebugServiceProvider target, final SingleThreader singleThreader) {
        if (target == null) {
            throw new NullPointerException("target can't be null");
        }
        if (singleThreader == null) {
            throw new NullPointerException("singleThreader can't be null");
        }
        this.target = target;
        this.singleThreader = singleThreader;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static long elapsed(final long since) {
        return now() - since;
    }

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args)
            throws Throwable {
        boolean isThreadSafe = method.getAnnotation(ThreadSafe.class) != null;
        if (isThreadSafe) {
            return invokeImpl(proxy, method, args);
        }

        boolean isInterrupt = method.getAnnotation(Interrupt.class) != null;
        // Acts only when another call is executing: that call's execution is cancelled and the
        // single threader interrupted before this call is handed over.
        if (isInterrupt && singleThreader.isExecutingCall()) {
            target.getDebugService().cancelExecution();
            singleThreader.interrupt();
        }

        // The call runs through the single threader, and its result or DebugException comes back
        // to this caller.
        return singleThreader.execute(new IDebugServiceCall<DebugException, Object>() {
            @Override
            public Object run() throws DebugException {
                // This clears the interrupt flag or an old interrupt on this thread.
                Thread.interrupted();

                return invokeImpl(proxy, method, args);
            }
        });
    }

    @SuppressWarnings("boxing")
    private Object invokeImpl(Object proxy, final Method method, final Object[] args) throws DebugException {
        StringBuilder builder = null;
        // Stays 0 when tracing is off; elapsed values computed from it are then used only when the
        // builder is non-null.
        long start = 0;

        if (log.isTraceEnabled()) {
            builder = new StringBuilder();
            builder.append(target.getClass().getSimpleName());
            builder.append(".");
            builder.append(method.getName());
            builder.append("(");
            builder.append(Strings.stringify(args, ", "));

            start = now();
        }

        try {
            // Reflection invokes the same method on the target with the proxy's arguments, so the
            // target has to implement every method the proxy exposes.
            Object result = method.invoke(target, args);

            if (builder != null) {
                long elapsed = elapsed(start);

                // Void methods log "ran"; others log the result, giving lines shaped like
                // Target.method(args) returned value in n millis.
                if (method.getReturnType().equals(Void.TYPE)) {
                    builder.append(") ran");
                } else {
                    builder.append(") returned ");
                    builder.append(result);
                }

                builder.append(" in ");
                builder.append(elapsed);
                builder.append(" millis");
                log.trace(builder.toString());
            }

            return result;
        } catch (InvocationTargetException ite) {
            long elapsed = elapsed(start);
            Throwable cause = ite.getCause();

            if (builder != null) {
                builder.append(") threw ");
                builder.append(cause.getClass().getName());
                builder.append(" after ");
                builder.append(elapsed);
                builder.append(" millis");
                log.trace(builder.toString());
            }

            // Unchecked exceptions and DebugException are rethrown exactly as the target threw
            // them. Any other cause, such as an Error or another checked exception, is wrapped in
            // a RuntimeException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof DebugException) {
                throw (DebugException) cause;
            } else {
                throw new RuntimeException(cause);
            }
        } catch (IllegalAccessException e) {
            // invokeImpl declares only DebugException, so access failures travel as unchecked
            // exceptions.
            throw new RuntimeException(e);
        }

    }
}
