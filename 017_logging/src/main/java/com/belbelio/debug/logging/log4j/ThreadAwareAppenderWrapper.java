package com.belbelio.debug.logging.log4j;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.OptionHandler;
import org.apache.log4j.spi.RootLogger;

/**
 * Forwards events only while the current thread shares this wrapper's session id. That means the
 * creating thread, or threads started from it that inherited its id.
 */
public class ThreadAwareAppenderWrapper implements Appender, OptionHandler, ILoggingChangeListener {

    private AppenderSkeleton wrappedAppender;
    /**
     * The counter is shared across resets, so a reset never gives out an id already used.
     */
    private static final AtomicInteger uniqueId = new AtomicInteger(0);
    private static InheritableThreadLocal<Integer> threadSessionId;

    /**
     * Resets the global inheritable thread local session id. This forces all current appenders to
     * become disabled and any new appenders to be enabled.
     */
    static void resetThreadSessionId() {
        // A new thread-local drops every stored id. Each thread takes a fresh number on its next
        // get, so no existing wrapper matches any more.
        threadSessionId = new InheritableThreadLocal<Integer>() {
            @Override
            protected Integer initialValue() {
                return uniqueId.getAndIncrement();
            }
        };
    }

    /**
     * Gets the current session id. This is used to determine if an appender is enabled for this
     * thread or one of its parents/ancestors.
     *
     * @return the session id of the current thread
     */
    private static int getThreadSessionId() {
        if (threadSessionId == null) {
            synchronized (ConsoleAppender.class) {
                if (threadSessionId == null) {
                    resetThreadSessionId();
                }
            }
        }
        // A thread with no inherited id takes the next number, so a thread unrelated to the
        // creator never matches.
        return threadSessionId.get();
    }

    private boolean closable = true;
    private boolean closed = false;
    private final int mySessionId;

    public ThreadAwareAppenderWrapper(final AppenderSkeleton appender) {
        wrappedAppender = appender;
        // On construction of this wrapper we record the session this instance was created in.
        mySessionId = getThreadSessionId();
    }

    protected final boolean checkEntryConditions() {
        boolean pass;
        // A closed wrapper drops every event.
        if (closed) {
            pass = false;
        } else {
            // We must check the current session is the same as our session.
            pass = mySessionId == getThreadSessionId();
        }
        return pass;
    }

    @Override
    public void addFilter(final Filter newFilter) {
        wrappedAppender.addFilter(newFilter);
    }

    @Override
    public void clearFilters() {
        wrappedAppender.clearFilters();
    }

    @Override
    public void close() {
        // When not closable, close does nothing and the wrapper keeps forwarding.
        if (closable) {
            if (closed) {
                return;
            }
            closed = true;
            wrappedAppender.close();
        }
    }

    @Override
    public void doAppend(final LoggingEvent event) {
        if (!checkEntryConditions()) {
            return;
        }
        wrappedAppender.doAppend(event);
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return wrappedAppender.getErrorHandler();
    }

    @Override
    public Filter getFilter() {
        return wrappedAppender.getFilter();
    }

    @Override
    public Layout getLayout() {
        return wrappedAppender.getLayout();
    }

    @Override
    public String getName() {
        return wrappedAppender.getName();
    }

    @Override
    public boolean requiresLayout() {
        return wrappedAppender.requiresLayout();
    }

    @Override
    public void setErrorHandler(final ErrorHandler errorHandler) {
        wrappedAppender.setErrorHandler(errorHandler);
    }

    @Override
    public void setLayout(final Layout layout) {
        wrappedAppender.setLayout(layout);
    }

    @Override
    public void setName(final String name) {
        wrappedAppender.setName(name);
    }

    @Override
    public void activateOptions() {
        wrappedAppender.activateOptions();
    }

    public void setCloseable(final boolean value) {
        closable = value;
    }

    /*
     * (non-Javadoc)
     * @see com.belbelio.debug.logging.log4j.ILoggingChangeListener#loggingChanged(com.belbelio.debug.
     * logging.log4j.LogOption)
     */
    @Override
    public void loggingChanged(final LogOption option) {
        if (option != null) {
            // Only send the event if we are still in the same thread/this thread is a child of ours.
            if (wrappedAppender instanceof ILoggingChangeListener && mySessionId == getThreadSessionId()) {
                ((ILoggingChangeListener) wrappedAppender).loggingChanged(option);
            }
            // Layout and threshold are applied from any thread; only the listener call depends on
            // the session. The threshold follows the root logger level.
            wrappedAppender.setLayout(option.getLayout());
            wrappedAppender.setThreshold(RootLogger.getRootLogger().getLevel());
        }
    }

    public boolean isCurrentThreadAppender() {
        if (mySessionId == getThreadSessionId()) {
            return true;
        }
        return false;
    }

    public AppenderSkeleton getWrappedAppender() {
        return wrappedAppender;
    }
}
