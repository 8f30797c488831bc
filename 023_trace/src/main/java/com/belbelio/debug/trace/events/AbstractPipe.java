package com.belbelio.debug.trace.events;

/**
 * Base class for pipe elements. Usable in pipelines. Implementations gain the additional check of correct
 * pipeline usage.
 */
public abstract class AbstractPipe<Input, Product> implements Pipe<Input> {
    /** State-machine type for correct usage. */
    private static enum State {
        /**
         * INITIAL accepts a push or an end without a prior start. A push taken this way never
         * calls start() on the sink.
         */
        INITIAL {
            @Override State tellStart() { return RUNNING; } // single start
            @Override State tellPush() { return RUNNING; } // for cases with missing start
            @Override State tellEnd() { return ENDED; } // for cases when nothing pushed
        },
        RUNNING {
            // Illegal transitions throw a plain RuntimeException with no message.
            @Override State tellStart() { throw new RuntimeException(); } // only one start
            @Override State tellPush() { return RUNNING; } // any number of calls
            @Override State tellEnd() { return ENDED; } // single end
        },
        ENDED {
            @Override State tellStart() { throw new RuntimeException(); } // no second start
            @Override State tellPush() { throw new RuntimeException(); } // no call after end
            @Override State tellEnd() { throw new RuntimeException(); } // no second end
        };
        abstract State tellStart();
        abstract State tellPush();
        abstract State tellEnd();
    };
    
    /** State-machine control member. */
    private State m_state = State.INITIAL;
    
    /** Downstream component in pipeline */
    protected final Pipe<? super Product> m_sink;

    /**
     * Constructor, supplying next component in pipeline.
     * @param sink not null Where to forward product items.
     */
    protected AbstractPipe(Pipe<? super Product> sink) {
        m_sink = sink;
    }
    
    /**
     * Forwarding implementation to ensure correct usage of pipeline. Do not override.
     * @see com.belbelio.debug.trace.events.Pipe#start()
     */
    @Override
    public void start() {
        // The state is checked first, so a second start throws before the sink sees it. The sink
        // is started before this stage, so it is ready before processStart can forward anything.
        m_state = m_state.tellStart();
        m_sink.start();
        processStart();
    }

    /**
     * Forwarding implementation to ensure correct usage of pipeline. Do not override.
     * @see com.belbelio.debug.trace.events.Pipe#end()
     */
    @Override
    public void end() {
        // processEnd runs before the sink ends, so items flushed at end still reach a sink that
        // has not yet been ended.
        m_state = m_state.tellEnd();
        processEnd();
        m_sink.end();
    }

    /**
     * Forwarding implementation to ensure correct usage of pipeline. Forwards to processItem..
     * @see #processItem(Object)
     * @see com.belbelio.debug.trace.events.Pipe#accept(java.lang.Object)
     */
    @Override
    public void accept(Input t) {
        // Only this stage's state is checked here. processItem decides whether to forward to
        // m_sink and what to forward.
        m_state = m_state.tellPush();
        processItem(t);
    }

    /**
     * Implementation of code run of pipe component receiving start signal. Do not call directly.
     * @see #start()
     */
    protected abstract void processStart();
    /**
     * Implementation of code run for pipe component receiving next product item and forwarding it.
     * Do not call directly.
     * @see #accept(Object)
     */
    protected abstract void processItem(Input item);
    /**
     * Implementation of code run on pipe component receiving end signal.
     * @see #end()
     */
    protected abstract void processEnd();
}
