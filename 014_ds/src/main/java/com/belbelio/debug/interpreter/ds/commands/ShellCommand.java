package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.output.OutputFormatter;
import com.belbelio.shell.Shell;
import com.belbelio.shell.ShellException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides the shell ( % ) command
 */
public class ShellCommand extends AbstractDSCommand
{
	/**
	 * Expression evaluator
	 */
    private final IExpressionEvaluator evaluator;

    /**
     * The command we are executing
     */
    private String cmd;

    /**
     * Constructor
     * 
     * @param pe
     *            The parsed command
     * @param handle
     *            The command handle.
     * @throws DebugException
     */
    public ShellCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException
    {
        super(pe, handle);

        // Created once per command and reused for every $variable found in the command text.
        this.evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
    }

    /**
     * Executes the supplied command
     */
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException, DebugException
    {
        try
        {
            // cmd stays null when validate saw no raw parameters.
            if (cmd == null)
            {
                throw new DSException(Messages.SHELL_COMMAND_REQUIRED);
            }

            String resolved = resolveDebuggerVariables(context.getSymbolContext(execContext), execContext, cmd);
            Shell shell = new Shell(state.getCurrentWorkingDirectory(), resolved);
            // Both output streams are written into this command's result as the shell runs.
            // Closing them passes on a last line that has no line end.
            MessageResultStream out = new MessageResultStream(getCommandResult(), false);
            MessageResultStream err = new MessageResultStream(getCommandResult(), true);
            int exitStatus = shell.executeAndWait(out, err, null);
            out.close();
            err.close();

            // If the command failed for any reason report it as an error
            if (exitStatus != 0)
            {
                // Non-zero exit is reported only after the output has been collected.
                throw new DebugException(Messages.NON_ZERO_EXIT_STATUS.format(cmd, Integer.valueOf(exitStatus)));
            }

        }
        catch (ShellException e)
        {
            throw new DebugException(Messages.UNABLE_EXECUTE_SHELL_CMD, e);
        }

        return getCommandResult();
    }

    /**
     * Validate the command
     */
    @Override
    public void validate(IConnection context) throws DSException
    {
        // validation has already occurred in the parser to ensure we have a
        // non-zero number of arguments, just join all these arguments as they
        // were supplied
        if (getRawParameters().size() > 0)
        {

            // We can't use the canonical groups to extract the command as it will remove
            // escape characters before sending them to the shell, so strip off the shell
            // command using the original command pre-escape/quote removal
            String command = getCanonicalText();
            // Everything after the first space is the shell command. For "x a b" this yields "a
            // b"; with no space, indexOf returns -1 and the whole text is used.
            int space = command.indexOf(' ');
            cmd = command.substring(space + 1);
        }
    }

    /**
     * Resolve any string based debugger variables in the command
     * from the symbol table 
     * @param symbolContext
     *            Context in which any symbolic expression will be valid.
     * @param execContext
     *            Context used for memory reads
     * @param command
     *            The command to resolve
     * @return Resolved command
     */
    private String resolveDebuggerVariables(ISymbolContext symbolContext, 
            IExecutionContext execContext, String command)
    {
        StringBuffer builder = new StringBuffer();
        
        // Matches $ followed by letters and digits only. For example, "$pc1" matches, while "$"
        // alone or "$_x" does not.
        Pattern variablePattern = Pattern.compile("\\$[a-zA-Z0-9]+"); //$NON-NLS-1$
        Matcher matcher = variablePattern.matcher(command);
        
        while (matcher.find())
        {                        
            String variable = matcher.group();
            
            // On failure nothing is appended for this match. Its original text still reaches the
            // output, because the next appendReplacement or appendTail copies from the last append
            // position.
            try
            {
                IExpressionValue ev = evaluator.evaluate(variable, symbolContext);
                String replacement;

                // String values are inserted as their characters; any other value is formatted the
                // way the debugger displays it.
                if (SymbolUtil.isStringType(symbolContext, ev.getTypeSymbol()))
                {
                    replacement = ev.readTypedAsString(execContext); 
                }
                else
                {
                    IExpressionValueFormatter formatter = OutputFormatter.create(OutputFormatter.Kind.DS);
                    replacement = formatter.format(execContext, ev, null);
                }
                
                // Escape the backslashes and dollar signs in the replacement text
                replacement = Matcher.quoteReplacement(replacement);
                
                // Copies the text between the previous match and this one, then the replacement.
                // appendReplacement gives backslashes and dollar signs special meaning, which is
                // why they were escaped above.
                matcher.appendReplacement(builder, replacement);                
            }
            catch (DebugException dbgx)
            {
                // Symbol not defined, or value not readable
                continue;
            }
        }
        
        // append the remaining
        matcher.appendTail(builder);
        
        return builder.toString();
    }
}
