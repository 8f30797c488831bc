package com.belbelio.io;

/**
 * Tells an {@link InterruptibleInputStream} that its reader has finished, so a waiting read ends.
 */
public interface EndOfStreamListener
{
    /**
     * @return whether no more input is wanted
     */
    boolean isDepleted();
}
