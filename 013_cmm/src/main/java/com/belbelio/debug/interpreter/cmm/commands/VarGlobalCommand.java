/*
 * Lists global variables with their values, either as text lines or as a JSON object. executeImpl
 * chooses a formatter from the JSON option and the styler parameters, then calls printGlobals.
 * printGlobals walks the symbol table from its root through processGlobalSymbol, which recurses
 * into every symbol except functions and records each external variable definition.
 * processVariable resolves that variable's value into the ordered values list, which printGlobals
 * finally writes out in collection order.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.ITypeFormatter;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.interpreter.cmm.parser.Parameter;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.output.OutputFormatter;
import com.belbelio.util.Platform;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VarGlobalCommand extends AbstractCMMCommand {

	private static final ExpressionLocationFactory EXPRESSION_LOCATION_FACTORY = new ExpressionLocationFactory();

	private static final String JSON = "JSON";
	
	private static final ITypeFormatter TYPE_FORMATTER = new CTypeFormatter();
	
	/**
	 * Ordered pairs of variable symbol and value, recreated on each printGlobals call and filled
	 * by processVariable in the order the symbol tree is walked.
	 */
	private TupleList<ISymbol, IExpressionValue> values;

	private IExpressionValueFormatter formatter = null;
	private boolean json;
	
	@Override
	protected void doInitialize() {
		//nothing to do
	}

	@Override
	protected void initializeOptions(final Map<String, Boolean> optionsMap) {

		super.initializeOptions(optionsMap);
		fKnownOptions.put(JSON, true);
	}

	@Override
	protected void parseOption(final String option, final String[] arguments) {
		
		if (option.equalsIgnoreCase(JSON)) json = true;
	}

	@Override
	protected ICommandResult executeImpl(final IConnection connection, final CMMInternalState state)
	throws DebugException {

		Parameter[] parameters = getParameters();
		final IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();
		
		// The value formatter follows the JSON option, and the styler configuration extracted from
		// the parameters sets its style.
		if (json) {
			formatter = OutputFormatter.create(OutputFormatter.Kind.JSON);
		} else {
			formatter = OutputFormatter.create(OutputFormatter.Kind.CMM);
		}

		Tuple<List<Parameter>, OutputStylerConfiguration> t =
				CMMCommandFactory.extractStylerConfiguration(parameters);
		formatter.setStyle(t.tb);

		final ICommandResult result = getCommandResult();
		final CharArrayWriter caw = new CharArrayWriter();

		// On failure only the error is returned, and any output written so far is dropped.
		try {
			printGlobals(connection, caw, execContext);
		} catch (final DebugException e) {
			result.addError(e);
			return result;
		}

		result.addInfo(new UnlocalisedMessage(caw.toString()));
		return result;
	}

	private void printGlobals(final IConnection connection, final CharArrayWriter caw, final IExecutionContext execContext)
	throws DebugException
	{
		
		final ISymbol rootSymbol = connection.getSymbolController().getSymbolTable().getRootSymbol();
		
		values = new TupleList<ISymbol, IExpressionValue>();
		
		List<String> printedGlobals = new ArrayList<String>();
		final List<ISymbol> topChildren = rootSymbol.findChildSymbols(null);
		for (final ISymbol child : topChildren) {
			processGlobalSymbol(connection.getSymbolContext(execContext), child, printedGlobals);
		}

		// JSON output keys the values by name in a LinkedHashMap, which keeps first-insertion
		// order; a repeated name overwrites the earlier value but keeps its original position.
		if (json) {
			Map<String, IExpressionValue> valueMap = new LinkedHashMap<String, IExpressionValue>();
			for (Tuple<ISymbol, IExpressionValue> entry: values) {
				valueMap.put(entry.ta.getName(), entry.tb);
			}
			formatter.write(execContext, caw, valueMap);
		} else {
			// n starts at 1 so that every line except the last gets a trailing comma; with three
			// globals, lines one and two end in ",".
			int n = 1;
			for (Tuple<ISymbol, IExpressionValue> entry: values) {
				ISymbol var = entry.ta;
				TYPE_FORMATTER.write(caw, var.getProperties().getType(), var.getName(), connection.getSymbolContext(execContext), false, false);
				caw.append(" = ");
				formatter.write(execContext, caw, entry.tb, entry.ta.getName());
				if (n < values.size()) {
					caw.append(",");
				}
				n++;
				caw.append(Platform.LS);
			}
		}
	}

	private void processGlobalSymbol(final ISymbolContext symbolContext,
									 final ISymbol symbol,
									 final List<String> printedGlobals
	) throws DebugException {

		// Functions are not descended into, so their variables are never collected. Variables are
		// leaves, and every other kind is searched recursively through its children.
		switch(symbol.getKind()) {
			case SymbolKinds.FUNCTION:
			case SymbolKinds.INLINED_FUNCTION:
				break;
			case SymbolKinds.VARIABLE:
				// Only variables that are both definitions and external are listed.
				if (isDefinition(symbol) && isExternal(symbol)) {
					processVariable(symbolContext, symbol.asVariableSymbol());
				}
				break;
			default:
				final List<ISymbol> symbols = symbol.findChildSymbols(null);
				for (final ISymbol childSymbol : symbols) {
					processGlobalSymbol(symbolContext, childSymbol, printedGlobals);
				}
				break;
		}
	}

	/**
	 * Uses the same three cases as the frame command's value lookup. A start scope later than the
	 * program address gives the not-in-scope placeholder, a location gives the real value, and
	 * neither gives the optimised-away placeholder.
	 */
	private void processVariable(final ISymbolContext symbolContext, final IVariableSymbol symbol)
	throws PropertyException, DebugException
	{
		IAddress startScope = null;
	
		if (symbol.hasStartScope()) {
			startScope = symbol.getStartScope();
		}
	
		if (startScope != null && startScope.compareTo(symbolContext.getProgramAddress()) > 0) {
			values.add(symbol, EXPRESSION_LOCATION_FACTORY.createCharArray(symbolContext, "<" + Messages.NOT_IN_SCOPE.getLocalisedValue() + ">"));
		} else if (symbol.hasLocation()) {
			IExpressionValue value = symbol.getLocation(symbolContext, symbol.getType());
			values.add(symbol, value);
		} else {
			values.add(symbol, EXPRESSION_LOCATION_FACTORY.createCharArray (symbolContext, "<" + com.belbelio.debug.core.engine.Messages.VALUE_OPTIMISED_AWAY_BY_COMPILER.getLocalisedValue() + ">"));
		}
	}

	/**
	 * A missing external property counts as not external, which leaves the variable out of the
	 * listing.
	 */
	private boolean isExternal(final ISymbol symbol)
	throws PropertyException, DebugException
	{
		if (symbol.getProperties().hasExternal()) {
			return symbol.getProperties().getExternal();
		}
		return false;
	}
	
	/**
	 * True unless the symbol is explicitly marked as a declaration.
	 */
	private boolean isDefinition(final ISymbol symbol)
	throws PropertyException, DebugException {
	
		if (symbol.getProperties().hasDeclaration()) {
			return !symbol.getProperties().getDeclaration();
		}
		
		return true; //standard assumes this if no DW_AT_Declaration attribute
	}

}
