/*
 * Runs event delivery and engine tasks on a single daemon thread that is started on first use.
 * Callers queue events with sendEvent and tasks with execute. The thread waits on the connection
 * passed to the constructor, which serves as the one lock for all queues and flags. It takes
 * events before tasks, and holds tasks back while events-only mode is set. Each event goes through
 * filters, which may replace or suppress it, then handlers, then observers unless it ends up
 * suppressed. A task sent from another thread blocks its caller until the task finishes and then
 * rethrows any failure on that caller; a task sent from the event thread runs inline.
 */
package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IConnectionEventErrorListener;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.OutOfMemoryException;
import com.belbelio.debug.core.interfaces.engine.UnexpectedException;
import com.belbelio.debug.core.interfaces.engine.UnrecoverableException;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventFilter;
import com.belbelio.debug.core.interfaces.events.IEventHandler;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.events.IFilterPriority;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event Manager implementation which creates a separate thread to poll for
 * queued events.
 * 
 * All tasks and event handling invocations are executed from the event
 * manager's thread.
 * 
 * To shutdown an event engine, {@link #shutdown(IEvent)} sends a last event,
 * waits for it to be processed and then terminates the event thread.
 * 
 */
public final class ConnectionEventManager implements IEventManager, IEventSource {

    private static Log log = LogFactory.getLog(ConnectionEventManager.class);

    /**
     * These error listeners will be notified if an error occurs whilst
     * processing an event.
     * 
     */
    private static List<IConnectionEventErrorListener> listeners = new CopyOnWriteArrayList<IConnectionEventErrorListener>();

    /**
     * Allows the addition of listeners which will be notified when there is an
     * issue processing an event.
     * 
     */
    public static void addErrorListener(IConnectionEventErrorListener listener) {
        // The list is static, so a listener added here hears about errors from every manager
        // instance. The copy-on-write list lets the event thread iterate it while other threads
        // add or remove listeners.
        listeners.add(listener);
    }

    public static void removeErrorListener(IConnectionEventErrorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Wraps a task sent from a thread other than the event thread. It remembers the sending thread
     * and its stack, runs the task on the event thread, and keeps the result or the failure. The
     * task object is its own monitor: run() notifies on it and execute() waits on it.
     */
    static class QueuedTask<E extends DebugException, T> {

        private final IEngineTask<E, T> task;

        private final Thread thread;

        /**
         * Captured when the task is created, so a failure raised on the event thread can carry the
         * stack of the code that queued it.
         */
        private final List<StackTraceElement> callerStack;

        /**
         * Volatile because run() sets it to true outside the monitor, while the waiting caller
         * reads it under the monitor.
         */
        private volatile boolean isRunning;

        /**
         * Written under this object's monitor in run()'s finally block, and read under the same
         * monitor by execute(), so a waiter cannot miss completion.
         */
        private boolean isComplete;

        /**
         * Holds any failure from the task, converted to a DebugException so getReturnedValue has a
         * single kind of exception to rethrow.
         */
        private DebugException thrown;

        private T returned;

        public QueuedTask(IEngineTask<E, T> task) {
            if (task == null) {
                throw new NullPointerException("task can't be null");
            }

            this.task = task;
            this.callerStack = getCallerStack();
            this.thread = Thread.currentThread();
        }

        /**
         * Drops the first two frames, getCallerStack and the constructor, so the list begins at
         * the code that built the QueuedTask. For example, a 10-frame trace gives 8 elements.
         */
        private static List<StackTraceElement> getCallerStack() {
            StackTraceElement[] elements = new Exception().getStackTrace();
            List<StackTraceElement> result = new ArrayList<StackTraceElement>(elements.length);
            for (int i = 2; i < elements.length; i++) {
                result.add(elements[i]);
            }
            return result;
        }

        public IEngineTask<E, T> getTask() {
            return task;
        }

        public boolean isRunning() {
            return isRunning;
        }

        public boolean isComplete() {
            return isComplete;
        }

        public void run() {
            try {
                // Set before the task starts. execute() uses it together with isKilled: a task
                // that has not started is abandoned on shutdown, while a task that is already
                // running is awaited.
                isRunning = true;
                returned = task.run();
            }
            catch (DebugException de) {
                thrown = de;
            }
            catch (RuntimeException re) {
                thrown = new UnexpectedException(re);
            }
            catch (Error err) {
                if (err instanceof OutOfMemoryError) {
                    thrown = new OutOfMemoryException((OutOfMemoryError) err);
                }
                else {
                    thrown = new UnrecoverableException(err);
                }
                // The failure is recorded first, then ThreadDeath is rethrown so the thread can
                // stop. The finally block still marks the task complete and wakes its waiter.
                if (err instanceof ThreadDeath) {
                    throw err;
                }
            }
            finally {
                // Updating the flags and calling notifyAll under the monitor prevents a lost
                // wakeup between execute() checking isComplete and calling wait().
                synchronized (this) {
                    isRunning = false;
                    isComplete = true;
                    notifyAll();
                }
            }
        }

        /**
         * Called by the waiting caller once the task is complete. Before rethrowing a failure on
         * the caller's thread, it attaches the sending thread and its captured stack.
         */
        @SuppressWarnings("unchecked")
        public T getReturnedValue() throws DebugException, E {
            if (thrown != null) {
                thrown.setAsyncCallerStack(thread, callerStack);
                throw thrown;
            }
            else {
                return returned;
            }
        }
    }

    /**
     * List of filters for all events.
     * 
     */
    private final ProcessorList<IEventFilter<? extends IEvent>> eventFilters = new ProcessorList<IEventFilter<? extends IEvent>>();

    /**
     * List of observers for all events.
     * 
     */
    private final ProcessorList<IEventObserver<? extends IEvent>> eventObservers = new ProcessorList<IEventObserver<? extends IEvent>>();

    /**
     * List of handlers for all events.
     * 
     */
    private final ProcessorList<IEventHandler<? extends IEvent>> eventHandlers = new ProcessorList<IEventHandler<? extends IEvent>>();

    /**
     * List of tasks that need to be executed on the event thread.
     * 
     */
    private final Queue<QueuedTask<? extends DebugException, ?>> taskQueue = new LinkedList<QueuedTask<? extends DebugException, ?>>();

    /**
     * List of events that need to be processed on the event thread.
     * 
     */
    private final Queue<IEvent> eventQueue = new LinkedList<IEvent>();

    /**
     * The thread on which all events are processed.
     * 
     */
    private Thread engineThread;

    /**
     * Flag indicating whether the event thread should run or not.
     * 
     */
    private boolean isKilled;

    /**
     * Flag indicating if the current operation has been cancelled.
     */
    private volatile boolean opIsCancelled;

    /**
     * Flag indicating if the event thread is busy processing an event.
     * 
     */
    private boolean isProcessingEvent;

    /**
     * The lock object to synchronize on.
     * 
     */
    private final Object lock;

    /**
     * While true, the event thread serves only eventQueue, and queued tasks stay queued until the
     * flag is cleared.
     */
    private boolean eventsOnly = false;

    /**
     * The connection becomes the monitor for every queue and flag in this class. All waits and
     * notifies for events and tasks use it.
     */
    public ConnectionEventManager(IConnection lock) {
        if (lock == null) {
            throw new NullPointerException("lock can't be null");
        }
        this.lock = lock;
    }

    /**
     * Must be called while holding lock. Once shutdown has run, it always throws, so the thread is
     * never restarted. Otherwise it creates and starts the thread only on the first call, and
     * later calls return at once.
     */
    private void ensureThreadIsRunning() throws DebugException {
        if (isKilled) {
            throw new DebugException(Messages.OPERATION_ON_CLOSED_CONNECTION);
        }

        if (engineThread != null) {
            return;
        }

        engineThread = new Thread("Debug Engine - Connection Event Manager") {

            @Override
            public void run() {
                while (!isKilled) {
                    QueuedTask<? extends DebugException, ?> queuedTask = null;
                    IEvent event = null;

                    synchronized (lock) {
                        // The thread sleeps while it is not killed, no event is queued, and there
                        // is either no task or the events-only flag is set. For example, with
                        // eventsOnly true, three queued tasks and no events, it keeps waiting.
                        while (!isKilled && (eventsOnly || taskQueue.isEmpty()) && eventQueue.isEmpty()) {
                            try {
                                print("is waiting for a task or an event");
                                lock.wait();
                            }
                            catch (InterruptedException e) {
                            }
                        }
                        // Events have priority: a task is taken only when the event queue is
                        // empty.
                        if (eventQueue.isEmpty()) {
                            if (!eventsOnly) {
                                queuedTask = taskQueue.poll();
                            }
                        }
                        else {
                            event = eventQueue.poll();
                            // Set under the lock as the event is taken. This makes join() on
                            // another thread still see the event as outstanding after the queue
                            // has emptied.
                            isProcessingEvent = true;
                        }
                    }

                    // Processing happens outside the lock, so other threads can keep queuing
                    // events and tasks while filters, handlers and observers run.
                    try {
                        if (event != null) {
                            processEvent(event);
                        }
                        else if (queuedTask != null) {
                            processTask(queuedTask);
                        }
                    }
                    catch (RuntimeException re) {
                        // Exceptions that escape processEvent are logged and reported to listeners
                        // instead of ending the loop. QueuedTask.run already catches its own
                        // failures.
                        log.error(new UnexpectedException(re));
                        for (IConnectionEventErrorListener l : listeners) {
                            l.error(re);
                        }
                    }
                    catch (Error err) {
                        // An OutOfMemoryError is only logged; listeners are not told about it.
                        if (err instanceof OutOfMemoryError) {
                            log.error(new OutOfMemoryException((OutOfMemoryError) err));
                        }
                        else {
                            if (err instanceof ThreadDeath) {
                                throw err;
                            }

                            DebugException de = new UnrecoverableException(err);
                            log.error(de);
                            for (IConnectionEventErrorListener l : listeners) {
                                l.error(de);
                            }
                        }

                    }
                    finally {
                        // Clearing the flag and calling notifyAll wakes join() callers that are
                        // waiting for outstanding events to drain.
                        synchronized (lock) {
                            isProcessingEvent = false;
                            lock.notifyAll();
                        }
                        // Clears any interrupt left by cancel(), so it does not break the next
                        // lock.wait() or the next task.
                        Thread.interrupted();
                    }
                }
            }
        };

        // don't prevent the connection from being destroyed
        engineThread.setDaemon(true);
        engineThread.start();
    }

    @Override
    public void setEventsOnly(boolean eventOnly) {
        synchronized (lock) {
            this.eventsOnly = eventOnly;
            lock.notifyAll();
        }
    }

    /**
     * Sends the last event, blocks until the connection event queue is empty
     * then stops the connection event thread.
     * 
     * This stops all further events being processed.
     * 
     */
    public void shutdown(IEvent lastEvent) throws DebugException {
        // The lock is held across the send and the wait. join() gives it up while waiting, and the
        // finally block shuts down even if sending or waiting throws.
        synchronized (lock) {
            try {
                sendEventAndWait(lastEvent);
            }
            finally {
                shutdown();
            }
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings
    private void notifyTask(Object task) {
        synchronized (task) {
            task.notifyAll();
        }
    }

    /**
     * Stops the connection event thread immediately.
     * 
     * This stops all further events being processed.
     * 
     */
    public void shutdown() {
        // isKilled is set before task waiters are woken, so each caller blocked in execute()
        // re-checks and throws a closed-connection exception if its task never started. The final
        // notifyAll ends the event thread's loop and releases join() waiters, whose queue is now
        // empty.
        synchronized (lock) {
            ConnectionTimer.close();
            isKilled = true;
            eventFilters.clear();
            eventHandlers.clear();
            eventObservers.clear();
            eventQueue.clear();
            for (Object task : taskQueue) {
                notifyTask(task);
            }
            taskQueue.clear();
            lock.notifyAll();
        }
    }

    /**
     * Logs the current thread name followed by the given objects when debug
     * logging is enabled.
     * 
     */
    private static final void print(Object... strs) {
        // Text is built only when debug logging is on. The objects are appended with no separator,
        // so callers put the spaces in their own text.
        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(Thread.currentThread().getName()).append(" ");
            for (Object s : strs) {
                sb.append(s.toString());
            }

            log.debug(sb.toString());
        }
    }

    private void processTask(QueuedTask<? extends DebugException, ?> queuedTask) {
        print("de-queues task ", queuedTask.getTask());
        queuedTask.run();
        print("has executed a task ", queuedTask.getTask());
    }

    @SuppressWarnings("unchecked")
    private void processEvent(IEvent event) {
        print("Processing ", event);

        boolean suppressEvent = false;
        boolean error = false;
        // apply filters. They may suppress the event.
        for (IEventFilter filter : eventFilters.forEvent(event)) {
            try {
                // A non-null result replaces the event for the later filters, handlers and
                // observers. A null result stops the remaining filters, and it suppresses the
                // event only if no earlier filter failed. For example, if filter A throws and
                // filter B returns null, the loop stops but the event is still delivered.
                IEvent filteredEvent = filter.filterEvent(event);
                if (filteredEvent != null) {
                    event = filteredEvent;
                }
                else {
                    if (!error) {
                        // don't allow an error in a filter to prevent the
                        // event from being processed
                        suppressEvent = true;
                    }
                    break;
                }
            }
            catch (RuntimeException re) {
                log.error(new UnexpectedException(re));
                for (IConnectionEventErrorListener l : listeners) {
                    l.error(re);
                }
                error = true;
            }
            catch (OperationCancelledException e) {
                // A cancelled filter counts as a failure but is neither logged nor reported.
                error = true;
            }
            catch (DebugException de) {
                log.error(de);
                for (IConnectionEventErrorListener l : listeners) {
                    l.error(de);
                }
                error = true;
            }
        }

        try {
            // run handlers. Then if they have not said the event should be
            // suppressed, run the observer.
            for (IEventHandler handler : eventHandlers.forEvent(event)) {
                // Each handler gets the verdict left by the previous handlers and returns a new
                // one, so a later handler can undo a suppression. A DebugException stops the
                // remaining handlers and forces delivery to observers. A RuntimeException leaves
                // this method and is reported by the thread loop, so no observers run.
                suppressEvent = handler.handleEvent(event, suppressEvent);
            }
        }
        catch (OperationCancelledException e) {
            // don't allow an error in a handler to prevent the
            // event from being processed
            suppressEvent = false;
        }
        catch (DebugException de) {
            // don't allow an error in a handler to prevent the
            // event from being processed
            suppressEvent = false;
            log.error(de);
            for (IConnectionEventErrorListener l : listeners) {
                l.error(de);
            }
        }

        // If we are not being suppressed run all the observers.
        if (!suppressEvent) {
            for (IEventObserver observer : eventObservers.forEvent(event)) {
                try {
                    // Each observer is isolated: a RuntimeException in one is reported, and the
                    // remaining observers still run.
                    observer.observeEvent(event);
                }
                catch (RuntimeException re) {
                    for (IConnectionEventErrorListener l : listeners) {
                        l.error(re);
                    }
                    log.error(new UnexpectedException(re));
                }
            }
        }
        print("has processed event ", event);
    }

    /**
     * Priority 0, given to every handler and observer. Only filters take a priority from the
     * caller.
     */
    private final IFilterPriority DUMMY_EVENT_PRIORITY = new IFilterPriority() {

        @Override
        public int getPriority() {
            return 0;
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    public <E extends IEvent> void addEventFilter(Class<E> eventClass, IEventFilter<? super E> filter,
            IFilterPriority priority) {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("Event Filter ").append(filter).append(" added for event ").append(eventClass)
                    .toString());
        }
        // Raw casts are needed because ProcessorList is typed with a wildcard event type.
        eventFilters.add((Class) eventClass, (IEventFilter) filter, priority);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends IEvent> void addEventHandler(Class<E> eventClass, IEventHandler<? super E> handler)
            throws DebugException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("Event Handler ").append(handler).append(" added for event ").append(eventClass)
                    .toString());
        }
        eventHandlers.add((Class) eventClass, (IEventHandler) handler, DUMMY_EVENT_PRIORITY);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends IEvent> void addEventObserver(Class<E> eventClass, IEventObserver<? super E> observer) {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("Event Observer ").append(observer).append(" added for event ")
                    .append(eventClass).toString());
        }
        eventObservers.add((Class) eventClass, (IEventObserver) observer, DUMMY_EVENT_PRIORITY);
    }

    @Override
    public <E extends IEvent> void removeEventFilter(Class<E> eventClass, IEventFilter<? super E> filter)
            throws DebugException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("Event Filter ").append(filter).append(" removed for event ").append(eventClass)
                    .toString());
        }
        eventFilters.remove(eventClass, filter);
    }

    public <E extends IEvent> void removeEventHandler(Class<E> eventClass, IEventHandler<? super E> handler)
            throws DebugException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("Event Handler ").append(handler).append(" removed for event ")
                    .append(eventClass).toString());
        }
        eventHandlers.remove(eventClass, handler);
    }

    @Override
    public <E extends IEvent> void removeEventObserver(Class<E> eventClass, IEventObserver<? super E> observer)
            throws DebugException {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("Event Observer ").append(observer).append(" removed for event ")
                    .append(eventClass).toString());
        }
        eventObservers.remove(eventClass, observer);
    }

    /**
     * Requires enableProcessing and a manager that has not been shut down. From the event thread
     * the task runs directly, because queuing it and then waiting would leave the thread waiting
     * on itself.
     */
    @SuppressWarnings({ "unchecked" })
    public <E extends DebugException, T> T execute(IEngineTask<E, T> task) throws DebugException, E {
        synchronized (lock) {
            if (!ready) {
                throw new DebugException(Messages.EVENT_PROCESSING_NOT_READY);
            }
        }

        synchronized (lock) {
            ensureThreadIsRunning();
        }

        if (!Thread.currentThread().equals(engineThread)) {
            print("adds a ", task, " to the queue");
            // queue up the task
            QueuedTask<E, T> queuedTask;
            queuedTask = new QueuedTask<E, T>(task);

            synchronized (lock) {
                // notifyAll wakes the event thread. The task still waits behind every queued event
                // and every earlier task.
                taskQueue.add(queuedTask);
                lock.notifyAll();
            }
            // the task must run to completion before throwing an exception
            synchronized (queuedTask) {
                while (!queuedTask.isComplete()) {
                    try {
                        // Checked on every pass, so a shutdown that empties the queue before this
                        // task starts releases the caller with an exception.
                        if (!queuedTask.isRunning() && isKilled) {
                            throw new DebugException(Messages.OPERATION_ON_CLOSED_CONNECTION);
                        }

                        print("is waiting on ", task, " to complete");
                        // Waiting gives up the task's monitor. QueuedTask.run notifies on that
                        // same monitor when the task finishes.
                        queuedTask.wait();
                    }
                    catch (InterruptedException ie) {
                        // Interrupting the caller cancels only the wait: the task stays queued and
                        // may still run later.
                        throw new OperationCancelledException(ie);
                    }
                }
            }
            print("carries on since ", task, " is complete");

            // check for a failure
            return queuedTask.getReturnedValue();
        }
        else {
            // since the current thread is the event thread run the task
            return task.run();
        }
    }

    /**
     * Until enableProcessing is called, execute, sendEventAndWait, join and waitFor throw.
     * sendEvent still queues events but does not start the thread.
     */
    private boolean ready = false;

    public void enableProcessing() {
        // Does not start the thread or notify it. Events queued earlier are handled only once a
        // later call runs ensureThreadIsRunning.
        synchronized (lock) {
            ready = true;
        }
    }

    @Override
    public void sendEventAndWait(IEvent event) throws DebugException {
        // Readiness is checked first so that an event is not queued when join() would then reject
        // the call. join() waits for the whole queue, including events queued by other threads.
        synchronized (lock) {
            if (!ready) {
                throw new DebugException(Messages.EVENT_PROCESSING_NOT_READY);
            }
        }

        // push the event onto the end of the queue
        sendEvent(event);

        // wait until it has been processed
        join();
    }

    @Override
    public void sendEvent(IEvent event) throws DebugException {
        print("pushes ", event);
        // Before enableProcessing, the event is only queued, with no thread started and no notify.
        // After that, ensureThreadIsRunning throws once the manager is shut down, so the event is
        // not queued.
        synchronized (lock) {
            if (ready) {
                ensureThreadIsRunning();
                eventQueue.add(event);
                lock.notifyAll();
            }
            else {
                eventQueue.add(event);
            }
        }
    }

    @Override
    public void join() throws DebugException {
        // On another thread this waits until the queue is empty and no event is being processed;
        // queued tasks are not waited for. On the event thread it drains the queue inline, because
        // waiting there would never end.
        synchronized (lock) {
            if (!ready) {
                throw new DebugException(Messages.EVENT_PROCESSING_NOT_READY);
            }

            ensureThreadIsRunning();

            if (!Thread.currentThread().equals(engineThread)) {
                // must wait for any outstanding events to be processed
                while (isProcessingEvent || !eventQueue.isEmpty()) {
                    // The wait is abandoned only when the manager has been shut down while events
                    // are still queued. Normally shutdown empties the queue, which ends the loop.
                    if (!eventQueue.isEmpty() && isKilled) {
                        throw new DebugException(Messages.OPERATION_ON_CLOSED_CONNECTION);
                    }
                    try {
                        lock.wait();
                    }
                    catch (InterruptedException ie) {
                        throw new OperationCancelledException(ie);
                    }
                }
            }
            else {
                // while the queue is not empty process all events
                try {
                    while (!eventQueue.isEmpty()) {
                        // These events are processed while the lock is held, so other threads that
                        // try to queue work block until the queue is drained.
                        processEvent(eventQueue.poll());
                    }
                }
                finally {
                    // let any other threads be aware that all events are
                    // processed
                    lock.notifyAll();
                }
            }
        }
    }

    @Override
    public void waitFor(Class<? extends IEvent> eventClass) throws DebugException {
        // Only valid on the event thread. Queued events are processed in order until one that is
        // an instance of eventClass has been handled. For example, with the queue [A, B, C] and a
        // wait for B, both A and B are processed and C is left queued.
        synchronized (lock) {
            if (!ready) {
                throw new DebugException(Messages.EVENT_PROCESSING_NOT_READY);
            }

            ensureThreadIsRunning();

            if (!Thread.currentThread().equals(engineThread)) {
                throw new IllegalStateException("ConnectionEventManager.waitFor() must be called on the event manager thread");
            }
            else {
                // process queued events until one of the requested class has been processed
                boolean eventProcessed = false;
                while (true) {
                    if (!eventQueue.isEmpty()) {
                        IEvent event = eventQueue.poll();
                        processEvent(event);
                        // The class test uses the event as it was taken from the queue, not any
                        // replacement produced by a filter.
                        eventProcessed = eventClass.isAssignableFrom(event.getClass());
                        if (eventProcessed) {
                            return;
                        }
                    }
                    else {
                        if (isKilled) {
                            throw new DebugException(Messages.OPERATION_ON_CLOSED_CONNECTION);
                        }
                        try {
                            // Waiting gives up the lock so that other threads can queue events;
                            // sendEvent's notifyAll wakes this loop.
                            lock.wait();
                        }
                        catch (InterruptedException e) {
                            throw new OperationCancelledException(e);
                        }
                    }
                }
            }
        }
    }

    /** Flags the current operation as cancelled and interrupts the event thread. **/
    public void cancel() {
        // The flag is set before the interrupt, so code that checks isCancelled after being
        // interrupted sees it. The flag is cleared only when the queued reset task runs: after all
        // queued events and earlier tasks, and not while events-only mode is on or while the
        // thread has not been started.
        opIsCancelled = true;
        if (engineThread != null) {
            /**
             * Interrupt the current task; kick it into an error state.
             **/
            engineThread.interrupt();
        }

        synchronized (lock) {
            /**
             * Queue a task that clears the cancelled flag once it is run on
             * the event thread.
             **/
            taskQueue.add(new QueuedTask<DebugException, Void>(new IEngineTask<DebugException, Void>() {
                @Override
                public Void run() throws DebugException {
                    opIsCancelled = false;
                    return null;
                }
            }));
            lock.notifyAll();
        }
    }

    @Override
    public boolean isCancelled() {
        // Polled by the running task's code to decide whether to stop.
        return opIsCancelled;
    }
}
