/*
 * Holds a flag saying whether commands are executed, a list of saved command lines and an end
 * action; the flag affects only toString.
 */
package com.belbelio.debug.interpreter.ds.commands.conditional;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle the current scope mode.
 *
 *
 */
public final class ScopeMode
{
    private final boolean execute;
    private final List<String> commands = new ArrayList<String>();
    private final ScopeEndAction endAction;

    public ScopeMode(boolean execute, ScopeEndAction endAction)
    {
        this.execute = execute;
        this.endAction = endAction;
    }

    public void addCommand(String s)
    {
        commands.add(s);
    }

    /**
     * Copies the given lines onto the end of this mode's own list, while getCommands returns that
     * list itself rather than a copy.
     */
    public void addCommands(List<String> commands)
    {
        this.commands.addAll(commands);
    }

    public List<String> getCommands()
    {
        return commands;
    }

    public ScopeEndAction getEndAction()
    {
        return endAction;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();

        if (execute)
        {
            b.append("Executing");
        }
        else
        {
            b.append("Not executing");
        }

        return b.toString();
    }
}
