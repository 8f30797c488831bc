package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs debug service calls one at a time on a single worker thread; the caller waits for the
 * result, or for the exception that the call threw. Calls made from the worker itself, or from
 * the thread given to {@link #setReentrantThread(Thread)}, run at once on the calling thread:
 * queued, they would wait forever for the call that made them.
 */
public class SingleThreader {
    private volatile Thread worker;
    private volatile Thread reentrantThread;
    private volatile boolean executingCall;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DebugService"); //$NON-NLS-1$
        // Does not keep the program alive when the service is never disposed.
        thread.setDaemon(true);
        worker = thread;
        return thread;
    });

    public <E extends DebugException, T> T execute(final IDebugServiceCall<E, T> call) throws E {
        Thread caller = Thread.currentThread();
        if (caller == worker || caller == reentrantThread) {
            return call.run();
        }
        Future<T> future = executor.submit(new Callable<T>() {
            @Override
            public T call() throws E {
                executingCall = true;
                try {
                    return call.run();
                } finally {
                    executingCall = false;
                }
            }
        });
        // The caller waits for the call even when it is interrupted, and keeps the interrupt.
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // run() declares no other checked exception than E.
            @SuppressWarnings("unchecked")
            E error = (E) cause;
            throw error;
        } finally {
            if (interrupted) {
                caller.interrupt();
            }
        }
    }

    /**
     * @return true while a queued call runs on the worker
     */
    public boolean isExecutingCall() {
        return executingCall;
    }

    /**
     * Interrupts the worker thread, and with it the call that it runs.
     */
    public void interrupt() {
        Thread thread = worker;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void setReentrantThread(Thread reentrantThread) {
        this.reentrantThread = reentrantThread;
    }

    /**
     * Lets the queued calls finish, then stops the worker; later calls are refused.
     */
    public void terminate() {
        executor.shutdown();
    }
}
