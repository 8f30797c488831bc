package com.belbelio.debug.interpreter.cmm.commands.breakcommands;

/**
 * All behaviour comes from BreakEnableDisableCommand; this class only passes false.
 */
public class BreakDisableCommand extends BreakEnableDisableCommand
{

  /**
   * Creates a new CMM BreakDisable command
   */
  public BreakDisableCommand()
  {
    super(false);
  }
}
