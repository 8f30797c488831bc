package com.belbelio.debug.interpreters.commands;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>This class implements the ICommandResult interface.</p>
 */
public class CommandResult implements ICommandResult
{
    /**
     * Internal list of info, warnings and errors.
     */
    private List<ICommandMessage> fInfos = new ArrayList<ICommandMessage>();

    /**
     * Internal variable indicating if the command has messages within it.
     */
    private boolean fHasMessages = false;

    /**
     * Internal variable indicating if the command has warnings within it.
     */
    private boolean fHasWarnings = false;

    /**
     * Internal variable indicating if the command has errors within it.
     */
    private boolean fHasErrors = false;

    /**
     * @return true if the result contains info messages
     */
    public boolean hasInfos()
    {
    	// Reports INFO messages only. The flags are set when messages are added and never cleared.
    	return fHasMessages;
    }

    /**
     * @return true if the result contains errors
     */
    public boolean hasErrors()
    {
    	return fHasErrors;
    }

    /**
     * @return true if the result contains warnings
     */
    public boolean hasWarnings()
    {
    	return fHasWarnings;
    }

    /**
     * @see ICommandResult#getMessages()
     */
    @Override
    public List<ICommandMessage> getMessages()
    {
        // A read-only view of the live list, so later additions show through it.
        return Collections.unmodifiableList(fInfos);
    }
    
    /**
     * Appends the other result's messages in order. The flags use |= so one already set stays set.
     */
    public void addMessages(final ICommandResult other)
    {
        for (final ICommandMessage info : other.getMessages())
        {
            fInfos.add(info);
            
            fHasMessages |= (info.getSeverity() == ICommandMessage.Severity.INFO);
            fHasWarnings |= (info.getSeverity() == ICommandMessage.Severity.WARNING);
            fHasErrors |= (info.getSeverity() == ICommandMessage.Severity.ERROR);
        }
    }

    /**
     * @see ICommandResult#getInfos()
     */
    @Override
    public List<ICommandMessage> getInfos()
    {
        // Returns a filtered copy in insertion order. Later additions do not appear in it.
        List<ICommandMessage> list = new ArrayList<ICommandMessage>();

        for (ICommandMessage info : fInfos)
        {
            if (info.getSeverity() == ICommandMessage.Severity.INFO)
            {
                list.add(info);
            }
        }

        return Collections.unmodifiableList(list);
    }

    /**
     * @see ICommandResult#getWarnings()
     */
    @Override
    public List<ICommandMessage> getWarnings()
    {
        List<ICommandMessage> list = new ArrayList<ICommandMessage>();

        for (ICommandMessage info : fInfos)
        {
            if (info.getSeverity() == ICommandMessage.Severity.WARNING)
            {
                list.add(info);
            }
        }

        return Collections.unmodifiableList(list);
    }

    /**
     * @see ICommandResult#getErrors()
     */
    @Override
    public List<ICommandMessage> getErrors()
    {
        List<ICommandMessage> list = new ArrayList<ICommandMessage>();

        for (ICommandMessage info : fInfos)
        {
            if (info.getSeverity() == ICommandMessage.Severity.ERROR)
            {
                list.add(info);
            }
        }

        return Collections.unmodifiableList(list);
    }

    /**
     * @see ICommandResult#addInfo(IFormattedMessage)
     */
    @Override
    public void addInfo(IFormattedMessage message)
    {
        fHasMessages = true;
    	fInfos.add(new Info(ICommandMessage.Severity.INFO, message));
    }

    /**
     * Add an info message taken from an exception.
     * @param ex the exception
     */
    public void addInfo (DebugException ex)
    {
        fHasMessages = true;
    	fInfos.add(new Info(ICommandMessage.Severity.INFO, ex));
    }

    /**
     * @see ICommandResult#addWarning(IFormattedMessage)
     */
    @Override
    public void addWarning(IFormattedMessage message)
    {
        fHasWarnings = true;
    	fInfos.add(new Info(ICommandMessage.Severity.WARNING, message));
    }

    /**
     * Add a warning taken from an exception.
     * @param ex the exception
     */
    public void addWarning (DebugException ex)
    {
        fHasWarnings = true;
    	fInfos.add(new Info(ICommandMessage.Severity.WARNING, ex));
    }

    /**
     * @see ICommandResult#addError(DebugException)
     */
    @Override
	public void addError(DebugException ex)
    {
        fHasErrors = true;
		fInfos.add(new Info(ICommandMessage.Severity.ERROR, ex));
    }

    @Override
    public String toString()
    {
    	final StringBuilder sb = new StringBuilder();
    	
    	// Every message, the last included, is followed by a line separator. An empty result gives
    	// an empty string.
    	for (final ICommandMessage message : getMessages())
    	{
    		// Appends only the message text, without the "Warning: " or "Error: " prefix that
    		// Info.toString adds.
    		sb.append(message.getMessage());
    		sb.append(Platform.LS);
    	}
    	
    	return sb.toString();
    }
    
}
