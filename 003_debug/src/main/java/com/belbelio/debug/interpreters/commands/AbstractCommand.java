/*
 * Base class for interpreter commands: each instance owns a CommandResult made in its constructor,
 * and the add methods append infos, warnings and errors to it for callers to read back through
 * getCommandResult. validateOutput joins the result's messages and, only when the subclass reports
 * JSON output and debug logging is on, checks that text with JSONValidator. The static parse
 * helpers share one path: evaluate the text with a fresh ExpressionEvaluator against the given
 * symbol context, check the value's type, then read it as an address or a long in that context's
 * execution context. parseEndAddress builds on parseAddress to turn either a "+length" or an
 * absolute expression into an inclusive end address. getSettings returns null until initialise has
 * been called.
 */
package com.belbelio.debug.interpreters.commands;

import com.belbelio.debug.core.engine.LauncherSettings;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommand;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterState;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.interpreters.InterpreterException;
import com.belbelio.debug.interpreters.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.json.JSONValidator;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Platform;

/**
 * The base class for debugger commands.
 *
 * Holds the command result, to which messages, warnings and errors are added,
 * and provides helpers for parsing addresses and integers from expressions.
 *
 * @param <S> the type of the state
 */
public abstract class AbstractCommand<S extends IInterpreterState> implements ICommand<S>
{
    /** The logger for interpreter commands. */
    private static final Log log = LogFactory.getLog(AbstractCommand.class);

    /**
     *	The command string.
     */
    protected String commandText;

    
    /**
     * The launch settings
     */
    private LauncherSettings settings;
    
    /**
     * The command result.
     */
    protected ICommandResult result;

    /**
     * Return true if the command outputs it's results as JSON.
     * @return true if the command outputs it's results as JSON.
     */
    protected abstract boolean isOutputJSON();

    /**
     * Validates the command execution output. When debug logging is enabled,
     * this checks if JSON output was generated in the correct format.
     *
     * @param result the command result.
     */
    public void validateOutput(ICommandResult result)
    {
        // Both conditions are checked first, so messages are only joined when the check can
        // actually be logged.
        if (isOutputJSON() && log.isDebugEnabled())
        {
            StringBuilder builder = new StringBuilder();
        	// Messages are joined with no separator, so JSON split across several messages is
        	// validated as one document.
        	for (ICommandMessage info : result.getMessages())
            {
                builder.append(info.getMessage().toString());
            }

            String output = builder.toString();

            // Empty or whitespace-only output is accepted; any other text must pass the validator.
            if (!(output.trim().equals("") ||
                  JSONValidator.validate(output)))
            {
                // The exception is never thrown; it only gives the debug log a stack trace along
                // with the command text and the offending output.
                final Exception ex = new Exception (new StringBuilder("Invalid JSON output from command: ").append(commandText).append(Platform.LS).append(output).toString());
                log.debug (ex.getMessage(), ex);
            }
        }
    }

    /**
     * Constructor, initialising the command result.
     */
    public AbstractCommand()
    {
        // Starting every command with an empty result means the add methods and getCommandResult
        // never see a null result.
        result = new CommandResult();
    }

    /**
     * Set the launcher settings object.
     * @param settings the settings object
     */
    public void initialise(LauncherSettings settings)
    {
        this.settings = settings;
    }

    /**
     * Get the launcher settings object.
     * @return the settings object
     */
    public LauncherSettings getSettings()
    {
        return settings;
    }

    /**
     * Add a message to the result.
     * @param message the message
     */
    public void addMessage(IFormattedMessage message)
    {
        result.addInfo(message);
    }

    /**
     * Add an error to the result.
     * @param de the error
     */
    public void addError(DebugException de)
    {
        result.addError(de);
    }

    /**
     * Add an warning to the result.
     * @param message the warning
     */
    public void addWarning(IFormattedMessage message)
    {
        result.addWarning(message);
    }

    public ICommandResult getCommandResult()
    {
    	return result;
    }

    /**
     * Null text yields null instead of an exception, so callers can pass optional arguments
     * straight through.
     */
    public static IAddress parseAddress(final ISymbolContext context, String addrString) throws AddressFormatException
    {
    	if (addrString == null)
    	{
    		return null;
    	}
    	
        try
        {
        	final ExpressionEvaluator eval = new ExpressionEvaluator();

        	final IExpressionValue val = eval.evaluate(addrString, context);
        	
        	final ITypeSymbol typeSymbol = val.getTypeSymbol();            
                            
            // Integer, pointer and function types are accepted because each can be read as an
            // address; any other type raises INTEGER_OR_POINTER_TYPE_EXPECTED.
            if (!SymbolUtil.isIntegerType(typeSymbol) &&
            	!SymbolUtil.isPointerType(typeSymbol) &&
            	!SymbolUtil.isFunction(typeSymbol))            	
            {
            	throw new InterpreterException(Messages.INTEGER_OR_POINTER_TYPE_EXPECTED);
            }
            
            return val.readTypedAsAddress(context.getExecutionContext());
        }
        catch(final DebugException de)
        {
            // Failures are rethrown as AddressFormatException naming the original text, with the
            // cause kept for detail.
            throw new AddressFormatException(Messages.INVALID_ADDRESS.format(addrString), de);
        }
    }

    /**
     * Follows the same steps as parseAddress: null check, evaluation, the same type test and the
     * same read as an address.
     */
    public static IAddress parseAddressOffset(final ISymbolContext context, String addrString) throws AddressFormatException
    {
        if (addrString == null)
        {
            return null;
        }

        try
        {
        	final ExpressionEvaluator eval = new ExpressionEvaluator();

        	final IExpressionValue val = eval.evaluate(addrString, context);

            final ITypeSymbol typeSymbol = val.getTypeSymbol();

            if (!SymbolUtil.isIntegerType(typeSymbol) &&
                    !SymbolUtil.isPointerType(typeSymbol) &&
                    !SymbolUtil.isFunction(typeSymbol))
            {
                throw new InterpreterException(Messages.INTEGER_OR_POINTER_TYPE_EXPECTED);
            }

            return val.readTypedAsAddress(context.getExecutionContext());
        }
        catch(final DebugException de)
        {
            throw new AddressFormatException(Messages.INVALID_ADDRESS.format(addrString), de);
        }
    }

    public static IAddress parseEndAddress(final ISymbolContext symbolContext, final String endExpression, final IAddress startAddress, final boolean zeroAsMaxShortcut) throws DebugException
    {
    	if (endExpression == null || startAddress == null)
    	{
    		return null;
    	}
    	
    	IAddress endAddress;
    	
    	// A leading "+" means the rest is a length counted from startAddress rather than an
    	// absolute end address.
    	if(endExpression.startsWith("+")) // length
    	{
    		try
    		{
    			String endLength = endExpression.substring(1);
    			
    			// A single upper-case K, M or G suffix scales the length by 1024, 2^20 or 2^30;
    			// the suffix is stripped before evaluation.
    			long multiplier = 1;
    			if (endLength.endsWith("K"))
    			{
    				multiplier = 0x00000400;
    				endLength = endLength.substring(0, endLength.length() - 1);
    			}
    			else if (endLength.endsWith("M"))
    			{
    				multiplier = 0x00100000;
    				endLength = endLength.substring(0, endLength.length() - 1);
    			}
    			else if (endLength.endsWith("G"))
    			{
    				multiplier = 0x40000000;
    				endLength = endLength.substring(0, endLength.length() - 1);
    			}
    			
    			final ExpressionEvaluator eval = new ExpressionEvaluator();

    			final IExpressionValue val = eval.evaluate(endLength, symbolContext);
    			
    			// The end is inclusive, hence the minus one: start 0x1000 with "+2K" gives 2 *
    			// 1024 = 2048 bytes and an end of 0x1000 + 2047 = 0x17FF. A length of zero gives
    			// an end one below start, which the range check below rejects.
    			endAddress = startAddress.addOffset((val.readTypedAsLong(symbolContext.getExecutionContext()) * multiplier) - 1);
    		}
    		catch(final DebugException ex)
    		{
    			throw new InterpreterException(Messages.INVALID_LENGTH_ARGUMENT.format(endExpression), ex);
    		}
    	}
    	else
    	{
    		try
    		{
    			endAddress = parseAddress(symbolContext, endExpression);

    			// When the shortcut is enabled, an end of 0 stands for the largest address in the
    			// same address space as the parsed end.
    			if (zeroAsMaxShortcut && (endAddress.getAddress() == 0))
    			{
    				endAddress =
    					symbolContext.getConnection().getAddressFactory().getMaxAddress(endAddress.getAddressSpace());
    			}
    		}
    		catch(final DebugException ex)
    		{
    			throw new InterpreterException(Messages.INVALID_ADDRESS.format(endExpression), ex);
    		}
    	}
    	
    	// The end may equal the start, giving a one-byte range, but must never fall below it.
    	if (endAddress.offsetFrom(startAddress) < 0)
    	{
    		throw new InterpreterException(Messages.INVALID_MEMORY_RANGE.format(startAddress, endAddress));
    	}
    	
    	return endAddress;
    }        
        
    /**
     * Stricter than parseAddress: only integer types pass, and the value is returned as a long in
     * the context's execution context.
     */
    public static long parseInteger(final ISymbolContext context, String addrString) throws DebugException
    {
        try
        {
        	final ExpressionEvaluator eval = new ExpressionEvaluator();

        	final IExpressionValue val = eval.evaluate(addrString, context);

        	final ITypeSymbol typeSymbol = val.getTypeSymbol();

            if (!SymbolUtil.isIntegerType(typeSymbol))
            {
            	throw new DebugException(Messages.INTEGER_TYPE_EXPECTED);
            }

            return val.readTypedAsLong(context.getExecutionContext());
        }
        catch(final DebugException de)
        {
            // Evaluation and type failures are both wrapped in InterpreterException, with the
            // original exception kept as the cause.
            throw new InterpreterException(Messages.INVALID_ADDRESS.format(addrString), de);
        }
    }
}
