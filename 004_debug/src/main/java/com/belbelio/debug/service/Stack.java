package com.belbelio.debug.service;

import java.util.List;

/**
 * The stack elements of a thread, innermost first.
 */
public class Stack {
    private final List<IStackElement> elements;
    /**
     * True when the walk ran out of frames, false when a limit cut it short.
     */
    private final boolean complete;

    public Stack(List<IStackElement> elements, boolean complete) {
        this.elements = elements;
        this.complete = complete;
    }

    public List<IStackElement> getElements() {
        return elements;
    }
}
