package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * The DS debug service step service,
 * <br> which provide methods for stepping operations.
 */
public interface IStepService {

    /**
     * Step a number of instructions, entering functions.
     *
     * @param count  the number of instructions to step
     * @throws DebugException
     */
    void stepInstruction(final int count) throws DebugException;

    /**
     * Step over a number of instructions.
     *
     * @param count  the number of instructions to step over
     * @throws DebugException
     */
    void stepOver(final int count) throws DebugException;

    /**
     * Step a number of source lines, entering functions.
     *
     * @param count  the number of source lines to step
     * @throws DebugException
     */
    void stepSourceLine(final int count) throws DebugException;

    /**
     * Step over a number of source lines.
     *
     * @param count  the number of source lines to step over
     * @throws DebugException
     */
    void stepSourceOver(final int count) throws DebugException;

    /**
     * Step out from the current function.
     *
     * @param frame  the step frame index
     * @throws DebugException
     */
    void stepOut(final int frame) throws DebugException;
}
