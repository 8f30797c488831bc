/*
 * Specialises the wildcard listing for global variables, rendering each found variable as a
 * C-style declaration of its type and fully qualified name. InfoWildcard does the lookup,
 * filtering and layout, and calls back into these overrides for the command name, messages, the
 * shared globals selector and the per-symbol text.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.output.SymbolFormatter;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Command for doing "info variables [regexp]".
 *
 */
public class InfoVariablesCommand extends InfoWildcard {
		
	private static final CTypeFormatter formatter = new CTypeFormatter();
	private static final SymbolUtil.GetVarsHelper.InfoRegexSymbolSelector
		selector = SymbolUtil.GetVarsHelper.globalsSelector;
	private static final String COMMAND_NAME = "info variables"; 
	
	public InfoVariablesCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	protected String getCommandName() {
		return COMMAND_NAME;
	}
	
	@Override
	protected IFormattedMessage getFailFindMessage() {
		// pattern is null when the command had no parameters, so the generic not-found message is
		// used; otherwise the message quotes the pattern.
		if (pattern == null) {
			return Messages.NO_VARIABLES_FOUND.format();
		} else {
			return Messages.NO_MATCHING_VARIABLES_FOUND.format(pattern.toString());
		}
	}

	@Override
	protected IMessage getCompUnitNamer() {
		return Messages.COMP_UNIT_VARS;
	}

	@Override
	protected IMessage getFilterMessage() {
		return Messages.INFO_VARIABLE_FILTER;
	}

	@Override
	protected String formatFound(ISymbol symbol, ISymbolContext symbolContext)
			throws DebugException {
		// A variable without a type yields an empty string, so its printed line holds only the
		// address, any "static " marker and the closing ";".
		if (symbol.asVariableSymbol().hasType()) {
			ISymbolFormatter symbolFormatter = SymbolFormatter.create();
			return formatter.formatVariableType(symbol.asVariableSymbol().getType(),
					symbolFormatter.getFullyQualifiedName(symbol), symbolContext);
		} else {
			return "";
		}
	}

	@Override
	protected SymbolUtil.GetVarsHelper.InfoRegexSymbolSelector getSelector() {
		return selector;
	}
}
