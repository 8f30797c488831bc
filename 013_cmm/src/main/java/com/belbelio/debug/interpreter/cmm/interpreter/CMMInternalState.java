package com.belbelio.debug.interpreter.cmm.interpreter;

import com.belbelio.debug.core.interfaces.interpreter.IInterpreterState;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * An internal state holder object. Allows states that may persist between commands, but which aren't shared
 * between CLI and CMM environments.
 *
 */
public class CMMInternalState implements IInterpreterState
{
  /** The interpreter that this state object works on */
  private final CMMInterpreter interpreter;

  /**
   * Construct this state object. Needs a reference to the interpreter.
   *
   * @param interpreter
   */
  public CMMInternalState(CMMInterpreter interpreter) {
    // This object keeps no data of its own; everything it returns is read through this
    // interpreter.
    this.interpreter = interpreter;
  }

  /**
   * Get a reference to the CMM interpreter that this state belongs to.
   *
   * @return The interpreter
   */
  public CMMInterpreter getInterpreter() {
    return interpreter;
  }

  /**
   * Returns the current execution context held in the interpreter's shared state.
   *
   * @return The current execution context
   */
  public IExecutionContext getCurrentExecutionContext() {
    // Not cached: every call reads the registry's shared state afresh, so a context change made
    // there is seen on the next call.
    return interpreter.getSharedState().getCurrentExecutionContext();
  }
}
