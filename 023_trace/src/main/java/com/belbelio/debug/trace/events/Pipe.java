package com.belbelio.debug.trace.events;

import java.util.function.Consumer;

/**
 * Processing pipe interface.
 * 
 * @param <Input>
 */
public interface Pipe<Input> extends Consumer<Input> {

    /**
     * start brackets the input before the first accept; end brackets it after the last.
     */
    void start();

    void end();
}
