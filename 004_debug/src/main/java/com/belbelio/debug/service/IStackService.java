package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * The DS debug service stack service,
 * <br> which provide methods for manipulating, inspecting data on the stack.
 */
public interface IStackService {

    /**
     * Get the full stack trace for the given thread.
     *
     * @param thread  the device thread to show stack trace for
     * @return the stack trace
     * @throws DebugException
     */
    Stack getStack(int thread) throws DebugException;

    /**
     * Get the stack trace for the current thread.
     *
     * @return the stack trace info
     * @throws DebugException
     */
    Stack getStack() throws DebugException;

    /**
     * Get the stack limit for the current stack.
     *
     * @return the stack limit
     * @throws DebugException
     */
    int getStackLimit() throws DebugException;

    /**
     * Set the stack limit for the current stack.
     *
     * @param stackLimit
     * @throws DebugException
     */
    void setStackLimit(int stackLimit) throws DebugException;

    /**
     * Set the current stack level.
     *
     * @param level  the new stack level
     * @throws DebugException
     */
    void setCurrentStackLevel(int level) throws DebugException;

}
