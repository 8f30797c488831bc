/*
 * Checks how SingleThreader runs IDebugServiceCall objects. Calls passed to execute run on one
 * worker thread other than the caller's; that worker is the same for every call; and an exception
 * a call throws reaches the caller as the same object. A call made while already on the worker, or
 * from the thread given to setReentrantThread while the worker waits on it, runs on its own thread
 * instead of waiting in the queue. tearDown terminates the worker after each test.
 */
package com.belbelio.debug.service;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import org.junit.After;
import org.junit.Test;

/**
 * Every debug service call goes through the SingleThreader: queued calls run one at a time on its
 * worker, and calls back into the service from the worker or from the engine thread run directly.
 */
public class SingleThreaderTest {

    private final SingleThreader singleThreader = new SingleThreader();

    @After
    public void tearDown() {
        singleThreader.terminate();
    }

    /**
     * Returns the thread the call ran on: the worker for queued calls, the calling thread for
     * calls that run directly.
     */
    private Thread currentThreadOnWorker() throws DebugException {
        return singleThreader.execute(new IDebugServiceCall<DebugException, Thread>() {
            @Override
            public Thread run() {
                return Thread.currentThread();
            }
        });
    }

    @Test
    public void callsRunOnOneWorkerAndTheirExceptionReachesTheCaller() throws Exception {
        Thread worker = currentThreadOnWorker();
        assertNotSame(Thread.currentThread(), worker);
        // A second call on the same thread shows that calls share one worker.
        assertSame(worker, currentThreadOnWorker());

        final DebugException failure = new DebugException(com.belbelio.debug.cli.Messages.BREAKPOINT_ERROR);
        try {
            singleThreader.execute(new IDebugServiceCall<DebugException, Void>() {
                @Override
                public Void run() throws DebugException {
                    throw failure;
                }
            });
            fail("the call's exception was not thrown");
        } catch (DebugException e) {
            // assertSame proves that the very exception object was rethrown, not a wrapper.
            assertSame(failure, e);
        }
    }

    /**
     * The timeout turns a deadlock, such as a nested call waiting behind the call that made it,
     * into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void callsFromTheWorkerOrTheReentrantThreadRunDirectly() throws Exception {
        Thread nested = singleThreader.execute(new IDebugServiceCall<DebugException, Thread>() {
            @Override
            public Thread run() throws DebugException {
                return currentThreadOnWorker();
            }
        });
        // The nested call ran on the worker itself, the same thread a later queued call sees.
        assertSame(currentThreadOnWorker(), nested);

        final Thread[] engineResult = new Thread[1];
        final Thread engine = new Thread() {
            @Override
            public void run() {
                try {
                    engineResult[0] = currentThreadOnWorker();
                } catch (DebugException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // Must be set before the outer call starts engine, so the engine's call into the service
        // is recognised while the worker is blocked in join.
        singleThreader.setReentrantThread(engine);
        // The worker waits for the engine thread, which calls back into the service meanwhile.
        singleThreader.execute(new IDebugServiceCall<DebugException, Void>() {
            @Override
            public Void run() {
                engine.start();
                try {
                    engine.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }
        });
        // The engine's call ran on the engine thread itself, not on the worker, which was busy
        // joining it.
        assertSame(engine, engineResult[0]);
    }
}
