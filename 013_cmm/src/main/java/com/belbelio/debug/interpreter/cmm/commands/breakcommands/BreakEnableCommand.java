/*
 * Enables a breakpoint by fixing the enable/disable base command's flag to true.
 */
package com.belbelio.debug.interpreter.cmm.commands.breakcommands;

public class BreakEnableCommand extends BreakEnableDisableCommand
{
    public BreakEnableCommand()
    {
        super(true);
    }
}
