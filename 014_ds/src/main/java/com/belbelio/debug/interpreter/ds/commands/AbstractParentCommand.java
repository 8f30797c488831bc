package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.parser.Token;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Any command that forms part of a command hierarchy, such as 'info' should extend this class.
 * 
 */
public abstract class AbstractParentCommand extends AbstractDSCommand {

    /** The subcommand to be executed by this command. **/
    protected IDSCommand subCommandToExecute;

    /**
     * Constructor
     * @param pe the parsed command
     * @param handle the handle for this command
     */
    public AbstractParentCommand(final ParsedCommand pe, final ICommandHandle handle) {
        super(pe, handle);
    }

    /**
     * Execution is routed to the child command selected during validation, or to this command's own implementation
     * when there is none.
     * {@inheritDoc}
     */
    @Override
    public ICommandResult execute(final IConnection connection, final IExecutionContext execContext, final DSInternalState state) throws DSException,
            DebugException {

        // Null when validate saw no parameters, or when validate was never called. Help text is
        // shown instead.
        if (this.subCommandToExecute == null) {
            return executeThisCommand(connection, execContext, state);
        }

        return subCommandToExecute.execute(connection, execContext, state);
    }

    /**
     * @return Commands own executable implementation. May be overridden to execute when there are no parameters.
     */
    protected ICommandResult executeThisCommand(final IConnection connection, final IExecutionContext execContext, final DSInternalState state)
        throws DSException,
            PropertyException,
            DebugException {

        ICommandResult result = getCommandResult();

        // Handles without help text give an empty result.
        String text = handle.getTextHelp();
        if (text != null) {
            result.addInfo(new UnlocalisedMessage(text));
        }

        return result;
    }
    /**
     * <p>
     * Returns a string containing the names of the handle passed and all of its parents, outermost first.
     * </p>
     * 
     * @return - A string representing the full path, with each component followed by a space.
     */
    private String getParentPrefix(ICommandHandle currentHandle) {

        StringBuilder b = new StringBuilder();
        Deque<String> prefixes = new ArrayDeque<String>();

        // Walking from child to parent pushes the innermost name first, so popping yields
        // outermost first. For a handle "log" whose parent is "set", the result is "set log ".
        while (currentHandle != null) {
            prefixes.push(currentHandle.getName());
            currentHandle = currentHandle.getParentHandle();
        }

        while (!prefixes.isEmpty()) {
            b.append(prefixes.pop());
            b.append(" ");
        }

        return b.toString();
    }

    @Override
    public void validate(final IConnection context, DSInternalState state) throws DSException {

        // Raw parameters are used so that flags after the subcommand name reach the child.
        // isOption is copied across below.
        final List<Parameter> params = super.getRawParameters();
        if (params.size() == 0) {
            // if no valid parameters
            subCommandToExecute = null;
        }

        // The first parameter selects the sub command; any further parameters are passed on to it
        if (params.size() >= 1) {

            // Command name prefix built from this handle and its parents
            String subCommandPrefix = getParentPrefix(this.handle);

            try {
                // Get a new ParsedCommand with our parameters, original line, and canonical line, adding the prefix
                // onto command
                ParsedCommand newParsedCommand = new ParsedCommand();
                Parameter param = params.get(0);
                // The child's command text is the full path plus the first parameter. For example,
                // handle "info" and parameter "frame" give "info frame".
                newParsedCommand.setCommand(new Token(new StringBuilder().append(subCommandPrefix).append(param.getValue()).toString(), param.getQuotedValue()));

                // The original and canonical lines and the parameters are set only when something
                // follows the subcommand name. Otherwise they keep whatever new ParsedCommand()
                // gives.
                if (params.size() > 1) {

                    final String raw = getRawText();
                    final String canonical = getCanonicalText();
                    // Offset of the first parameter of the sub command; the text before it is stripped
                    final int offset = params.get(1).getOffset();

                    newParsedCommand.setOriginalLine(raw.substring(offset, raw.length()));
                    newParsedCommand.setCanonicalLine(canonical.substring(offset, canonical.length()));

                    // Replace parameters, and decrement their position offsets by the offset
                    final List<Parameter> newParams = new ArrayList<Parameter>(params.size() - 1);
                    for (int i = 1; i < params.size(); i++) {
                        Parameter oldParam = params.get(i);
                        newParams.add(new Parameter(new Token(oldParam.getValue(), oldParam.getQuotedValue()), oldParam.getOffset() - offset, oldParam.isOption()));
                    }

                    newParsedCommand.setParameters(newParams);
                }

                // The child factory is looked up with the bare first parameter, not the prefixed
                // name. Validating the child here lets nested parent commands select their own
                // subcommands in turn.
                subCommandToExecute = handle.getChildFactory().getCommand(param.getValue(), newParsedCommand);
                subCommandToExecute.validate(context, state);
            } catch (CommandNotFoundException ce) {
                // convert unfound command to include the parent command
                String unFound = handle.getName() + " " + ce.getUnfoundCommand();
                throw new CommandNotFoundException(Messages.COMMAND_NOT_FOUND.format(unFound), unFound);
            }

        }

    }

    @Override
    protected void validate(final IConnection context) throws DSException {
        // This class validates through the two-argument overload, so the one-argument hook throws
        // instead of silently accepting.
        throw new RuntimeException("this method should never be called");
    }

    public IDSCommand getSubCommandToExecute() {
        return subCommandToExecute;
    }

    protected void setSubCommandToExecute(final IDSCommand subCommandToExecute) {
        this.subCommandToExecute = subCommandToExecute;
    }
}
