package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * The DS debug service run service,
 * <br> which provide methods for running.
 */
public interface IRunService {
    /**
     * Start the program with an optional starting function
     * and debug control settings.
     *
     * @param parameters string parameters e.g. start()
     * For bare metal images this sets the new execution context for the core
     * Remote debug service may not set contexts but there is always an initial context
     * @throws DebugException
     */
    void start(String parameters) throws DebugException;

    /**
     * Run the program from the first instruction
     * with an optional starting function
     * and debug control settings. If program had
     * already been running it will be restarted from first instruction
     *
     * This only operates on the target selected by the current context
     *
     * @param parameters string parameters e.g. run()
     * For bare metal images this sets the new execution context for the core
     * Remote debug service may not set contexts but there is always an initial context
     * @throws DebugException
     */
    void run(String parameters) throws DebugException;

    /**
     * Resume program execution (continue).
     * One or more of the threads will need to have been stopped by hardware
     *
     * This only operates on the target selected by the current context
     * If that is a soft context, it looks back to the run command that
     * occured last for that context to work on.
     *
     * @throws DebugException
     */
    void resume() throws DebugException;

    /**
     * Stop program execution (pause).
     *
     * This only operates on the target selected by the current context
     *
     * @throws DebugException
     */
    @Interrupt
    void stop() throws DebugException;

    /**
     * Set the next address to execute from.
     *
     * @param nextaddress
     * @throws DebugException
     */
    void setDebugFrom(String nextaddress) throws DebugException;

    /**
     * Get the current execution address.
     *
     * @return the address of the next instruction to be executed
     * @throws DebugException
     */
    IAddress getExecutionAddress() throws DebugException;

    /**
     * Execute the program up to the given source location.
     *
     * @param location
     * @throws DebugException
     */
    void resumeToHere(ISourceLocation location) throws DebugException;

    /**
     * Execute the program up to the given address.
     *
     * @param address     the destination
     * @throws DebugException
     */
    void resumeToHere(IAddress address) throws DebugException;

    /**
     * Resume execution until the location and stack identified
     * by the supplied stack element is hit, or until all threads
     * return above that stack frame.
     *
     * @param location  the stack element
     * @throws DebugException
     */
    void resumeToHere(IStackElement location) throws DebugException;
}
