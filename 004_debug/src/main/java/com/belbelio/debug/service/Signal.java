package com.belbelio.debug.service;

import com.belbelio.text.IFormattedMessage;

/**
 * A signal handler as listed by {@link IDebugService#listSignals()}: whether the target stops
 * and prints a message on the signal, and whether the debugger itself uses it.
 */
public class Signal {
    private final String id;
    private final boolean stop;
    private final boolean print;
    private final IFormattedMessage description;
    private final boolean usedByDebugger;
    private final IFormattedMessage usedByDebuggerDescription;

    public Signal(String id, boolean stop, boolean print, IFormattedMessage description,
                  boolean usedByDebugger, IFormattedMessage usedByDebuggerDescription) {
        this.id = id;
        this.stop = stop;
        this.print = print;
        this.description = description;
        this.usedByDebugger = usedByDebugger;
        this.usedByDebuggerDescription = usedByDebuggerDescription;
    }

    public String getId() {
        return id;
    }

    public boolean isStop() {
        return stop;
    }

    public boolean isPrint() {
        return print;
    }

    public IFormattedMessage getDescription() {
        return description;
    }

    public boolean isUsedByDebugger() {
        return usedByDebugger;
    }

    public IFormattedMessage getUsedByDebuggerDescription() {
        return usedByDebuggerDescription;
    }
}
