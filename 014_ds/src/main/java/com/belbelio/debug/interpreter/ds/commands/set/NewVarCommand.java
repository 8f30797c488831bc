package com.belbelio.debug.interpreter.ds.commands.set;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.engine.expreval.dataaccess.DynamicExpressionValue;
import com.belbelio.debug.core.engine.expreval.dataaccess.MutableLocationValue;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Tuple;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class defines a new internal variable.
 */
public class NewVarCommand extends AbstractDSCommand
{
	/**
	 * The keyword for global-only scope
	 */
	private final static String GLOBAL = "global"; //$NON-NLS-1$

	/**
	 * This is the expression that should be used to initialize the variable.
	 */
	private String expression;

	/**
	 * If global was set.
	 */
	private boolean global = false;

	/**
	 * Constructor.
	 *
	 * @param pe the parsed element for the command.
	 * @param handle Command handle.
	 */
	public NewVarCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException
	{
		ISymbolContext context = connection.getSymbolContext(execContext);
		ISymbolTable symtab = context.getSymbolTable();
		// Fails on a malformed name or a name that already evaluates, before any symbol is
		// created.
		Tuple<String, IExpressionValue> info = computeVarInfo(context, expression);

		// Without an initializer the variable defaults to an int of value 0
		ITypeSymbol type;
		byte[] initialValue;
		// tb is null only when no "=" initializer was given.
		if (info.tb != null)
		{
			type = info.tb.getTypeSymbol();
			// The value is read once here and handed on as bytes; later changes to the source
			// expression do not reach the variable.
			initialValue = info.tb.readTyped(execContext);
		}
		else
		{
			type = SymbolUtil.findBaseTypeSymbol(symtab, "int"); //$NON-NLS-1$
			// The location is sized from the type, so these bytes belong with the int type found
			// above.
			initialValue = ByteManipulator.bytesFromInt(0);
		}
		// ta is the identifier including its leading $.
		createInternalVar(state, context, info.ta, type, initialValue);

		return getCommandResult();
	}

	/**
	 * Group 1 is a $ followed by at least one letter, digit, underscore or $. Group 2 is the rest.
	 * For "  $x1 = 5", group 1 is "$x1" and group 2 is "= 5". For "$x+1", group 2 is "+1".
	 */
	private static final Pattern IDENTIFIER_REGEXP = Pattern.compile("^\\s*(\\$[a-zA-Z0-9_$]+)\\s*(.*)\\s*$"); //$NON-NLS-1$
	/**
	 * matches() tests the whole remainder, so "= 5" yields " 5". A bare "=" fails because at least
	 * one character must follow it.
	 */
	private static final Pattern EXPR_REGEXP = Pattern.compile("=(.+)"); //$NON-NLS-1$

	/**
	 * Computes the name/value of the internal var to create (if applicable).
	 *
	 * @param context the now-current context.
	 * @param expr the expression.
	 * @return a tuple containing the var name and the expression value (nullable) for initial
	 *         assignment. This should <em>only</em> be null if the expression lacks an assignment
	 *         part.
	 */
	private Tuple<String, IExpressionValue> computeVarInfo(ISymbolContext context, String expr) throws DebugException
	{
		Matcher m = IDENTIFIER_REGEXP.matcher(expr);
		if (!m.matches()) throw new DebugException(Messages.INVALID_DEBUGGER_VARIABLE);

		// Split off the initial token, which MUST be an identifier (including the $)
		String identifier = m.group(1);

		// Check if the identifier exists already
		ExpressionEvaluator v = new ExpressionEvaluator();
		boolean exists;
		{
			exists = true;

			try
			{
				// A name counts as existing if it evaluates without error; any DebugException,
				// whatever its cause, is taken to mean it does not exist.
				v.evaluate(identifier, context);
			}
			catch (DebugException e)
			{
				exists = false;
			}
		}

		if (exists) throw new DebugException(Messages.DEBUGGER_VARIABLE_EXISTS.format(identifier));

		// If there's indeed an initializer, we'll split it off
		String valueExpr = m.group(2);
		IExpressionValue value = null;

		// A blank remainder means there is no initializer, and value stays null.
		if (valueExpr != null && !valueExpr.trim().isEmpty())
		{
			Matcher valueMatcher = EXPR_REGEXP.matcher(valueExpr);
			if (!valueMatcher.matches()) throw new DebugException(Messages.CAN_ONLY_INITIALISE_DEBUGGER_VAR_WITH_AN_ASSIGN);

			// Errors in the initializer propagate, so no variable is created.
			value = v.evaluate(valueMatcher.group(1), context);
		}

		return Tuple.getInstance(identifier, value);
	}

	/**
	 * Creates the internal variable symbol, backed by a mutable location holding its value.
	 *
	 * @param state The internal state instance
	 */
	private ISymbol createInternalVar(DSInternalState state, ISymbolContext context, String varName, ITypeSymbol type, final byte[] initialValue) throws DebugException
	{
		ISymbolTable symtab = context.getSymbolTable();
		ISymbolFactory factory = symtab.getSymbolFactory();
		IScopeSymbol container = getInterpreterVarContainer(factory, state, symtab.getRootSymbol());

		final IVariableSymbol symbol = factory.createVariableSymbol(container, varName, type, null);

		long size = SymbolUtil.getSymbolSize(type, context);
		final ILocation loc = new MutableLocationValue(size, size, 0, initialValue);

		// Location description is entirely based on this single instance
		ILocationDescription location = new ILocationDescription()
		{
			public IExpressionValue evaluate(ISymbolContext context, ITypeSymbol type) throws DebugException, TargetException
			{
				return new DynamicExpressionValue(context, symbol, type, null /* input values */, loc);
			}
		};
		symbol.setLocation(location);
		symbol.getProperties().setExternal(true);

		// Global variables are only placed in the container; local ones are also registered with
		// the current script environment.
		if (!global)
		{
			// Register in the current script environment
			state.getInterpreter().getSharedState().getScriptStack().getCurrentEnvironment().registerSymbol(symbol);
		}

		return symbol;
	}

	/**
	 * Global variables use the state's container. Otherwise the first interpreter frame under the
	 * root is reused, and one is created if none exists.
	 */
	private IScopeSymbol getInterpreterVarContainer(ISymbolFactory factory, DSInternalState state, IScopeSymbol rootSymbol) throws DebugException
	{
		if (global)
		{
			return state.getInterpreterVarContainer(factory, rootSymbol);
		}
		else
		{
			// Look for an existing interpreter frame below the root
			List<ISymbol> symbols = rootSymbol.findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.INTERPRETER_FRAME));
			// A null result and an empty result both mean no frame exists yet.
			if (symbols == null || symbols.size() == 0)
			{
				// No frame yet, so create one
				ISharedInterpreterState sharedState = state.getInterpreter().getSharedState();
				return factory.createInterpreterFrameSymbol(rootSymbol, "INTERPRETER_FRAME", sharedState); //$NON-NLS-1$
			}
			else
			{
				return symbols.get(0).asScopeSymbol();
			}
		}
	}

	/**
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractCommand#validate(IConnection,
	 *      DSInternalState)
	 */
	@Override
	public void validate(IConnection context, DSInternalState state) throws DSException
	{
		List<Parameter> params = getParameters();
		if (params.size() < 1) throw new DSException(Messages.TOO_FEW_PARAMETERS);

		int startParam;

		// The keyword must match exactly and is recognised only as the first parameter.
		if (params.get(0).getValue().equals(GLOBAL))
		{
			global = true;
			if (params.size() < 2) throw new DSException(Messages.TOO_FEW_PARAMETERS);
			startParam = 1;
		}
		else
		{
			startParam = 0;
		}

		Parameter firstParam = params.get(startParam);
		// The expression is cut from the canonical text at the offset of the first non-keyword
		// parameter. This keeps the original spacing and the "=" rather than the split parameter
		// values.
		String rawText = getCanonicalText();
		expression = rawText.substring(firstParam.getOffset(), rawText.length());
	}
}
