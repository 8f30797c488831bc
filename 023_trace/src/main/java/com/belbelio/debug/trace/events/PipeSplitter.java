package com.belbelio.debug.trace.events;

/**
 * Class to split the pipe.
 * 
 * @param <U>
 * @param <V>
 */
public class PipeSplitter<U, V extends U> implements Pipe<U> {

    /**
     * Creates a splitter that routes instances of {@code klass} to the special pipe.
     * 
     * @param general
     * @param special
     * @param klass
     */
    public PipeSplitter(Pipe<U> general, Pipe<V> special, Class<?> klass) {
        // klass should denote V or a subtype. The cast to V is unchecked, so a mismatch surfaces
        // only inside the special pipe.
        m_klass = klass;
        m_special = special;
        m_general = general;
    }

    /**
     * Passes instances of the configured class to the special pipe, everything else to the general pipe.
     */
    @Override
    public void accept(U t) {
        if (m_klass.isInstance(t)) {
            m_special.accept((V) t);
        } else {
            m_general.accept(t);
        }
    }

    /**
     * Starts both pipes.
     */
    @Override
    public void start() {
        m_special.start();
        m_general.start();
    }

    /**
     * Ends both pipes.
     */
    @Override
    public void end() {
        // The pipes end in the reverse of the order they start.
        m_general.end();
        m_special.end();
    }

    private final Class<?> m_klass;

    private final Pipe<U> m_general;

    private final Pipe<V> m_special;
}
