/*
 * Kinds of instruction-level run and step operation, forward and backward.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

public enum InstructionAction
{
    RUN, RUN_BACK, STEP, STEP_OVER, STEP_OUT, STEP_BACK;
}
