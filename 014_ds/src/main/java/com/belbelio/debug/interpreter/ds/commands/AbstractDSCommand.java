/*
 * Holds the parsed form of one command line for the debugger's command classes and provides
 * helpers they share. The constructor copies the command word, the original and canonical lines,
 * the parameters, raw parameters and options out of a ParsedCommand once, and subclasses read them
 * through the getters. The helpers pad text columns, detect a JSON output option, join the raw
 * parameters, and reject running contexts or unsupported flags. The two-argument validate ignores
 * the interpreter state and forwards to a one-argument hook that does nothing unless a subclass
 * overrides it.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.AbstractCommand;

import java.util.List;

public abstract class AbstractDSCommand extends AbstractCommand<DSInternalState> implements IDSCommand {

    private final List<Parameter> parameters;
    private final List<Parameter> options;
    private final String rawText;
    private final String canonicalText;
    private final List<Parameter> rawParameters;

    public List<Parameter> getRawParameters() {
        return rawParameters;
    }

    /**
     * The handle for this command
     */
    protected final ICommandHandle handle;

    public AbstractDSCommand(final ParsedCommand pe, final ICommandHandle handle) {
        this.parameters = pe.getParameters();
        // commandText is not declared in this class, so this sets the field inherited from
        // AbstractCommand that getCommandText returns.
        this.commandText = pe.getCommand().getValue();
        this.rawText = pe.getOriginalLine();
        this.canonicalText = pe.getCanonicalLine();
        this.options = pe.getOptions();
        this.rawParameters = pe.getRawParameters();
        this.handle = handle;
    }

    @Override
    public String getRawText() {
        return rawText;
    }

    @Override
    public String getCommandText() {
        return commandText;
    }

    protected String getCanonicalText() {
        return canonicalText;
    }

    protected List<Parameter> getParameters() {
        return parameters;
    }

    protected List<Parameter> getOptions() {
        return options;
    }

    /**
     * Pads commandBuilder to at least paddedSize
     * 
     * @param commandBuilder
     * @param paddedSize
     */
    protected void padBuilderTo(final StringBuilder commandBuilder, final int paddedSize) {
        padBuilderTo(commandBuilder, paddedSize, 0);
    }

    /**
     * Pads commandBuilder to at least paddedSize with offset where paddedSize is the amount to pad to (assuming the total
     * length of commandBuilder at length prior to executing the method was equal to offset.
     * 
     * @param commandBuilder
     * @param paddedSize
     * @param offset
     */
    protected void padBuilderTo(final StringBuilder commandBuilder, final int paddedSize, final int offset) {

        // Counting starts from the builder's current length and stops at offset plus paddedSize.
        // For example, length 5 with paddedSize 10 and offset 3 appends 8 spaces to reach 13.
        int npads = commandBuilder.length();

        // The do-while appends at least one space even when the builder is already long enough, so
        // length 12 with a target of 10 still gains one space.
        do {
            commandBuilder.append(' ');
            npads++;
        }
        while (npads < offset + paddedSize);
    }

    /**
     * @return True if the Command should output in JSON format.
     */
    protected boolean isOutputJSON() {
        for (final Parameter option : options) {
            // Upper-casing makes the match case-insensitive, so json, Json and JSON all select
            // JSON output, and one matching option is enough.
            if (option.getValue().toUpperCase().equals("JSON")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns parameters as a single string.
     */
    public String getParamsAsString() {
        final StringBuilder params = new StringBuilder();
        // Values are joined with single spaces and no trailing space, and an empty raw parameter
        // list yields an empty string.
        for (final Parameter p : getRawParameters()) {
            if (params.length() > 0) {
                params.append(" ");
            }
            params.append(p.getValue());
        }

        return params.toString();
    }

    @Override
    public boolean isThreadSafe() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    protected void checkContextIsStopped(final IConnection context, final IExecutionContext execContext) throws DebugException {
        // Throws when the connection reports the given execution context as running.
        if (context.isRunning(execContext)) {
            throw new DebugException(Messages.COMMAND_NOT_POSSIBLE_WHEN_RUNNING);
        }
    }

    protected void checkNoFlags() throws DSException {
        if (getOptions().size() > 0) {
            // A single option gets a message naming it, while two or more options get one message
            // that names none of them.
            if (getOptions().size() == 1) {
                throw new InvalidParametersException(Messages.UNSUPPORTED_FLAG.format(getOptions().get(0).getValue()));
            }
            throw new InvalidParametersException(Messages.MULTIPLE_UNSUPPORTED_FLAGS);
        }

    }

    @Override
    public void validate(final IConnection context, final DSInternalState ignored) throws DSException {
        // The state is dropped here, so subclasses that only need the connection override the
        // one-argument validate below.
        validate(context);
    }

    /**
     * By default every command passes validation.
     */
    protected void validate(final IConnection context) throws DSException {}

    @Override
    public boolean isFlowControlCommand() {
        return false;
    }
}
