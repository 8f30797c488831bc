package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;

class DebugService$2$1 implements IEngineTask<DebugException, Void> {
	final DebugService$2 outer;
	// TODO: make the task return a value so that this isn't necessary.
    private final Thread[] container; 

    DebugService$2$1(final DebugService$2 outer, final Thread[] container) {
		this.outer = outer;
        this.container = container;
	}

   @Override
   public Void run() throws DebugException {
       // Records the thread that runs tasks for this connection. The caller reads container[0]
       // once execute returns and expects it to be set.
       container[0] = Thread.currentThread();
       return null;
   }
}
