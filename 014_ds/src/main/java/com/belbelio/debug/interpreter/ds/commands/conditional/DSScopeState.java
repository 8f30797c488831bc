/*
 * Tracks one block being recorded: a nesting depth, the command lines saved while that depth is
 * above zero, and the end action to run when the outermost END brings the depth back to zero.
 */
package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.Messages;

import java.util.ArrayList;
import java.util.List;

public class DSScopeState
{
    private int scopeDepth;
    private List<String> savedCommands;
    private ScopeEndAction endAction;

    public DSScopeState()
    {
        scopeDepth = 0;
        savedCommands = new ArrayList<String>();
    }

    /**
     * x is +1 for a command that opens a block and -1 for END; a total below zero raises
     * END_AT_TOP_LEVEL.
     */
    public void updateScope(int x) throws DSException
    {
        scopeDepth += x;
        if (scopeDepth < 0)
        {
            x = 0;
            throw new DSException(Messages.END_AT_TOP_LEVEL);
        }
    }

    public int getScopeDepth()
    {
        return scopeDepth;
    }

    public void clearScopeDepth()
    {
        scopeDepth = 0;
    }

    public void setEndAction(ScopeEndAction endAction)
    {
        this.endAction = endAction;
    }

    public ScopeEndAction removeEndAction()
    {
        ScopeEndAction endAction = this.endAction;
        this.endAction = null;
        return endAction;
    }

    public ScopeEndAction peekEndAction()
    {
        return endAction;
    }

    public void addCommand(String command)
    {
        savedCommands.add(command);
    }

    /**
     * Gives the caller the current list and starts an empty one, so lines added later never reach
     * the returned list.
     */
    public List<String> removeCommands()
    {
        List<String> commands = savedCommands;
        savedCommands = new ArrayList<String>();
        return commands;
    }

}
