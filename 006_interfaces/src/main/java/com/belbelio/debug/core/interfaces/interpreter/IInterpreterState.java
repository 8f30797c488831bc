package com.belbelio.debug.core.interfaces.interpreter;

/**
 * The internal state of one interpreter, handed to its commands when they execute.
 */
public interface IInterpreterState
{
}
