package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointParameter;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Base for commands that set breakpoints or watchpoints. validate splits the raw parameters into a
 * location, flags, a condition, a thread/core list, a vmid and target options. execute resolves
 * the contexts, creates the breakpoint and records its ID.
 */
public abstract class AbstractBreakFindCommand extends AbstractDSCommand
{
    public static final String PENDABLE = "-p";
    public static final String DISABLE = "-d";
    public static final String IF = "if";
    public static final String THREAD = "thread";
    public static final String CORE = "core";
    public static final String VMID = "vmid";

    protected String conditionString;
    protected boolean disable;
    protected boolean pendable;
    protected String vmidExpression;

    private final List<IUserBreakpointParameter<?>> parameters = new ArrayList<IUserBreakpointParameter<?>>();
    private List<String> execContextExprs = new ArrayList<String>();
    private String execContextType;
    private List<String> unsupportedFlags;
    private IExpressionEvaluator evaluator;

    /**
     * Construct a new instance of the Break command validator with a list
     * of unsupported breakpoint option flags.
     * @param pe the parsed command.
     * @param handle handle to the command factory.
     * @param options Unsupported flags.
     * @throws DebugException on failure.
     */
    public AbstractBreakFindCommand(ParsedCommand pe, ICommandHandle handle, List<String> options) throws DebugException
    {
        super(pe, handle);
        // Copied because validate appends CORE and THREAD to this list; the caller's list is never
        // changed. Repeated validate calls only add duplicates, which contains ignores.
        this.unsupportedFlags = new ArrayList<String>(options);
        // This evaluator is used only to turn thread/core expressions into numbers.
        this.evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
    }

    /**
     * Do whatever is necessary to validate the breakpoint location.
     * @param breakLocation breakpoint location
     * @param conn connection
     * @exception DSException for any validation errors
     */
    protected abstract void validateBreakLocation(String breakLocation, IConnection conn) throws DSException;

    /**
     * Return the message to be logged as the error for the breakpoint
     * action failing. This is used when the action fails with a
     * DebugException that is not a DSException.
     * @return failure message format
     */
    protected abstract IFormattedMessage getFailedActionMessage();

    /**
     * Return the error message to be used to indicate a
     * failed attempt to parse the break command.
     * @return parse error message
     */
    protected abstract IFormattedMessage getFailedParseMessage();

    /**
     * Perform the breakpoint action, either addition of a software
     * breakpoint or setting a watchpoint, on the specified address
     * @param execContext execution context
     * @param execContexts list of context-specific execution contexts
     * if specified, empty otherwise.
     * @param conn connection
     * @param state state
     * @param location location to be broken on
     * @return the user breakpoint if one was created
     * @throws DebugException failure
     */
    @Nullable protected abstract IUserBreakpoint performActionOnAddresses(IExecutionContext execContext,
                                                                          Collection<IExecutionContext> execContexts,
                                                                          IConnection conn, DSInternalState state,
                                                                          IUserBreakpointLocation location)
        throws DebugException;

    /**
     * Parse the break location.
     * @param conn connection
     * @param state state
     * @param originalContext original context
     * @return {@link IUserBreakpointLocation breakpoint location}
     * @throws DebugException any errors are thrown as is
     */
    protected abstract IUserBreakpointLocation parseBreakpointLocation
        (IConnection conn,DSInternalState state, IExecutionContext originalContext) throws DebugException;

    @Override
    public ICommandResult execute(IConnection conn, IExecutionContext execCtx, DSInternalState state)
        throws BreakpointResolutionException, DSException
    {
        ICommandResult result = getCommandResult();

        try
        {
            Set<IExecutionContext> execContexts = new HashSet<IExecutionContext>();
            // Context lookup happens only when thread or core was given; otherwise execContexts
            // stays empty.
            if (!execContextExprs.isEmpty())
            {
                ISymbolContext context = conn.getSymbolContext(execCtx);
                List<Integer> contextNumbers = parseContextNumbers(execContextExprs, context);

                for (Integer number : contextNumbers)
                {
                    boolean found = false;
                    try
                    {
                        // A number parse failure is swallowed and falls through to the not-found
                        // error below.
                        IExecutionContext t = state.findExecutionContext(number.intValue());
                        if (t != null && isCorrectKind(t))
                        {
                            found = true;
                            execContexts.add(t);
                        }
                    }
                    catch (NumberFormatException ex)
                    { }

                    // Each bad number is reported separately, so the user sees all of them at
                    // once.
                    if (!found)
                    {
                        result.addError(new DSException(Messages.NO_SUCH_CONTEXT.format(execContextType, number)));
                    }
                }

                // No breakpoint is set if any requested context was invalid.
                if (result.hasErrors())
                {
                    return result;
                }
            }

            IUserBreakpointLocation breakLocation = parseBreakpointLocation(conn,state,execCtx);
            // A null location is treated as a parse failure rather than passed on.
            if (breakLocation == null)
            {
                throw new DSException(Messages.FAILED_TO_PARSE_BREAK_POINT_SET_COMMAND);
            }

            IUserBreakpoint createdUbp = performActionOnAddresses(execCtx, execContexts, conn, state, breakLocation);

            // Record the ID of the created breakpoint as an internal variable
            if (createdUbp != null)
            {
                // The numeric ID is evaluated as an expression so it can be stored as an internal
                // variable. ID_PROPERTY is read as an Integer.
                ExpressionEvaluator eval = new ExpressionEvaluator();
                Integer id =
                    createdUbp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
                IExpressionValue val = eval.evaluate(id.toString(), conn.getSymbolContext(execCtx));
                state.addInternalVariable(val);
            }
            return result;
        }
        catch (BreakpointResolutionException re)
        {
            // These two catches must stay ahead of the DebugException handler so they are rethrown
            // unwrapped.
            throw re; // Rethrow from within breakpoint call.
        }
        catch (DSException ge)
        {
            throw ge; // Pass through nested DSExceptions from breakpoint call.
        }
        catch (DebugException e)
        {
            throw new DSException(getFailedActionMessage(), e);
        }
    }

    /**
     * Validate the command expression.
     * @param conn connection
     * @throws DSException for any validation errors.
     */
    @Override
    public void validate(IConnection conn) throws DSException
    {
        List<Parameter> params = getRawParameters();

        // With no parameters nothing is parsed, and validateBreakLocation is not called.
        if (params.size() == 0)
        {
            return;
        }

        // CORE and THREAD become unsupported per connection, so checkSupported rejects them when
        // the target lacks them.
        if (!BreakpointHelper.coreSpecificBreakpointsSupported(conn))
        {
            unsupportedFlags.add(CORE);
        }

        if (!BreakpointHelper.threadSpecificBreakpointsSupported(conn))
        {
            unsupportedFlags.add(THREAD);
        }

        int positionInParameters = 0;
        boolean parsedLocation = false;

        // Starts empty so the first word has no leading space. Words before any keyword are joined
        // by single spaces, e.g. "foo" "bar" gives "foo bar".
        String separator = "";
        StringBuilder breakLocation = new StringBuilder();

        Set<String> keywords = new HashSet<String>();
        Set<String> optionNames = new HashSet<String>();

        keywords.add(IF);
        keywords.add(PENDABLE);
        keywords.add(DISABLE);
        keywords.add(CORE);
        keywords.add(THREAD);
        keywords.add(VMID);

        Map<String, IBreakpointOption<?>> options = new HashMap<String, IBreakpointOption<?>>();

        try
        {
            // Target options also become keywords, so they end a thread/core list and cannot be
            // taken as an argument value.
            for (IBreakpointOption<?> option : conn.getBreakpointControl().listBreakpointOptions())
            {
                optionNames.add(option.getOptionName());
                keywords.add(option.getOptionName());
                options.put(option.getOptionName(), option);
            }
        }
        catch (DebugException e)
        {
            // If we get an exception then we just use the basic flags as defined above
        }

        while (positionInParameters < params.size())
        {
            String parameter = params.get(positionInParameters).getValue();
            positionInParameters++;

            // Command can be broken only into meaningful groups.
            // Reject any attempt to spread the command arguments

            if (parameter.equals(PENDABLE))
            {
                checkSupported(parameter);
                pendable = true;
            }
            else if (parameter.equals(DISABLE))
            {
                checkSupported(parameter);
                disable = true;
            }
            else if (parameter.equals(IF))
            {
                checkSupported(parameter);
                // Once any keyword has been seen, later bare words are a parse error instead of
                // joining the location.
                parsedLocation = true;
                // Grab everything as the condition string
                if (positionInParameters >= params.size())
                {
                    // A trailing "if" gives an empty condition and stops parsing; validation of
                    // the condition is left to later stages.
                    conditionString = "";
                    break; // Allow parsing to fail if there's no args to the if
                }

                Parameter firstCondParam = params.get(positionInParameters);
                int startIndex = firstCondParam.getOffset();
                // The condition is cut from the canonical text by offsets, keeping the user's
                // spacing and quoting rather than rejoining parsed words.
                String rawText = getCanonicalText();

                positionInParameters++;

                // The condition runs to the end unless "thread" or "core" is followed by a decimal
                // integer. E.g. "if x > 1 thread 2" gives condition "x > 1", and "thread 2" is
                // parsed next. "thread y" stays inside the condition.
                while (positionInParameters < params.size())
                {
                    String qv = params.get(positionInParameters).getQuotedValue();
                    if (qv.equals(THREAD) || qv.equals(CORE))
                    {
                        if (positionInParameters + 1 < params.size()
                            && isInteger(params.get(positionInParameters + 1).getValue()))
                        {
                            // This flag is followed by an integer, so terminate this list
                            break;
                        }
                    }

                    positionInParameters++;
                }

                int endIndex;
                // At the end of input the condition takes the rest of the text. Otherwise it ends
                // after the last word before thread/core, using the quoted length so closing
                // quotes are kept.
                if (positionInParameters >= params.size())
                {
                    endIndex = rawText.length();
                }
                else
                {
                    Parameter lastParam = params.get(positionInParameters - 1);
                    endIndex = lastParam.getOffset() + lastParam.getQuotedValue().length();
                }
                conditionString = rawText.substring(startIndex, endIndex).trim();
            }
            else if (parameter.equals(VMID))
            {
                checkSupported(parameter);
                parsedLocation = true;

                // vmid takes exactly one argument.
                String nextParam = positionInParameters >= params.size() ? null : params
                        .get(positionInParameters).getValue();
                checkParameterSupplied(keywords, nextParam, Messages.VMID_MUST_BE_GIVEN, parameter);
                vmidExpression = nextParam;
                positionInParameters++;
            }
            else if (parameter.equals(THREAD) || parameter.equals(CORE))
            {
                checkSupported(parameter);
                parsedLocation = true;

                // Only the last thread/core keyword's type is kept. "thread 1 core 2" collects
                // both 1 and 2 and checks them all as cores.
                execContextType = parameter;

                String nextParam = positionInParameters >= params.size() ? null : params
                        .get(positionInParameters).getValue();
                checkParameterSupplied(keywords, nextParam, Messages.NO_CONTEXT_GIVEN, parameter);

                // thread/core take one or more arguments until the next keyword or the end, e.g.
                // "thread 1 2 -d" collects "1" and "2".
                while (nextParam != null && !keywords.contains(nextParam))
                {
                    execContextExprs.add(nextParam);
                    positionInParameters++;
                    nextParam = positionInParameters >= params.size() ? null : params.get(positionInParameters)
                            .getValue();
                }
            }
            else if (optionNames.contains(parameter))
            {
                checkSupported(parameter);
                parsedLocation = true;

                String nextParam = positionInParameters >= params.size() ? null : params
                    .get(positionInParameters).getValue();
                checkParameterSupplied(keywords, nextParam, Messages.BREAK_OPTION_PARAMETER_REQUIRED, parameter);

                IBreakpointOption<?> option = options.get(parameter);
                // Each option consumes exactly one following word as its value.
                parameters.add(option.createParameter(nextParam));
                positionInParameters++;
            }
            else if (!parsedLocation)
            {
                breakLocation.append(separator);
                breakLocation.append(parameter);
                separator = " ";
            }
            else
            {
                // This parameter, arriving after some other processing has already taken place has to be invalid
                throw new DSException(Messages.FAILED_TO_PARSE_BREAK_POINT_SET_COMMAND);
            }
        }

        // The joined location may be empty when only keywords were given; the subclass decides if
        // that is an error.
        validateBreakLocation(breakLocation.toString(), conn);
    }

    private void checkSupported(String name) throws DSException
    {
        if (unsupportedFlags.contains(name))
        {
            throw new DSException(Messages.UNSUPPORTED_FLAG.format(name));
        }
    }

    private void checkParameterSupplied(Set<String> keywords, String nextParam,
                                        IMessage message, String parameter) throws DSException
    {
        // A missing argument, or one that is itself a keyword such as "vmid -d", is rejected with
        // the caller's message.
        if (nextParam == null || keywords.contains(nextParam))
        {
            throw new DSException(message.format(parameter));
        }
    }

    /**
     * If 'first' starts with a '*' signifying a pointer dereference, strip the markup.
     * @return the str value w/o the pointer markup, or null if 'first' doesn't start with '*'.
     */
    protected String parseAddressString(String first)
    {
        // E.g. "*0x100" gives "0x100", "*" gives "", and "foo" gives null.
        String returnString = null;

        if (first.startsWith("*"))
        {
            String str = first;
            StringBuilder b = new StringBuilder();
            b.append((str.length() > 1) ? str.substring(1) : "");
            returnString = b.toString();
        }
        return returnString;
    }

    /**
     * Accepts only what Integer.parseInt does: "12" and "-3" pass, "0x10" does not. So "thread
     * 0x10" after an if stays in the condition.
     */
    protected static boolean isInteger(String value)
    {
        try
        {
            Integer.parseInt(value);
            return true;
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
    }

    public List<Integer> parseContextNumbers(List<String> contextExprs, ISymbolContext context) throws DebugException
    {
        // Expressions are evaluated in order, and the first failure aborts the whole list.
        List<Integer> result = new ArrayList<Integer>(contextExprs.size());

        for (String contextExpr : contextExprs)
        {
            try
            {
                result.add(evaluateAsInteger(context, contextExpr));
            }
            catch (DebugException te)
            {
                throw new DSException(Messages.COULD_NOT_PARSE.format(contextExpr),te);
            }
        }
        return result;
    }

    protected Integer evaluateAsInteger(ISymbolContext context, String expression) throws DebugException
    {
        // The long result is narrowed to int, keeping only the low 32 bits.
        return (int) evaluator.evaluate(expression, context).readTypedAsLong(context.getExecutionContext());
    }

    private boolean isCorrectKind(IExecutionContext context)
    {
        // core accepts only CORE contexts. thread accepts every kind except CORE.
        if (execContextType.equals(CORE))
        {
            if (context.getKind() == ExecutionContextKind.CORE)
                return true;
            else
                return false;
        }

        if (context.getKind() != ExecutionContextKind.CORE)
            return true;
        else
            return false;
    }

    /**
     * Get the breakpoint parameters supplied on the command line.
     * @return parameters
     */
    public List<IUserBreakpointParameter<?>> getBreakParameters()
    {
        // A read-only view of the live list, not a copy; it reflects parameters added by a later
        // validate.
        return Collections.unmodifiableList(parameters);
    }
}
