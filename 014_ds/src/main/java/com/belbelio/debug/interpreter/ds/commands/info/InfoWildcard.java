/*
 * Lists symbols grouped by compilation unit, optionally filtered by a pattern, for info commands
 * whose subclasses supply the selector, messages and per-symbol text. validate must run before
 * execute: it builds the pattern from the command's canonical text and compiles it with the
 * wildcard style setting, leaving both null when there are no parameters. execute asks
 * SymbolUtil.getVars for the matching symbols and shows the subclass's not-found message when
 * every list is empty. Otherwise it prints them through printSymbols, printSymbol and
 * printSymbolAddress.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.settings.WildCardStyleSetting;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;
import com.belbelio.util.Platform;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Superclass for all wildcard matching 'info' commands which
 * return a list of variable symbols.
 */
public abstract class InfoWildcard extends AbstractDSCommand {

	/**
	 * The pattern that a symbol must match in order to be shown.
	 */
	protected String pattern = null;
	
	/**
	 * The compiled regular expression
	 */
	private Pattern regexp = null;
	
	/**
	 * @param pe the parsed command
	 * @param handle the internal handle to the command object
	 */
	public InfoWildcard(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	/**
	 * @return the command name of the implementing command
	 */
	protected abstract String getCommandName();
	
	protected abstract IMessage getCompUnitNamer();
	protected abstract IMessage getFilterMessage();
	protected abstract IFormattedMessage getFailFindMessage();
	protected abstract String formatFound(ISymbol symbol, 
			ISymbolContext symbolContext) 
				throws DebugException;
	protected abstract SymbolUtil.GetVarsHelper.InfoRegexSymbolSelector getSelector();

	@Override
	public ICommandResult execute(IConnection context,
			IExecutionContext symbolContext, DSInternalState dsState)
					throws DSException {
		
		ICommandResult result = getCommandResult();
		try {
			// Each map in the returned list pairs compilation unit names with their symbols;
			// printSymbols treats a null key as the group of low-level symbols.
			List<Map<String, List<ISymbol>>> variables =
					SymbolUtil.getVars(symbolContext, 
							   context.getSymbolContext(symbolContext),
							   getSelector(),
							   regexp, 
							   pattern);
			
			if (hasResults(variables)) {
				String output = printSymbols(
						context.getSymbolContext(symbolContext), variables);
				result.addInfo(new UnlocalisedMessage(output));
			} else {
				result.addInfo(getFailFindMessage());
			}
		}
		catch (DebugException de) {
			// Failures from getVars, and from formatting inside printSymbols, are wrapped with
			// their cause.
			throw new DSException(Messages.FAILED_TO_FIND_VARS, de);
		}
		return result;
	}
 
	
	/**
	 * Maps that are empty or hold only empty lists count as no results, so the not-found message
	 * is shown instead of bare headings.
	 */
	private boolean hasResults(List<Map<String,List<ISymbol>>> list) {
		for (Map<String, List<ISymbol>> cuSymbols : list) {
			for (Map.Entry<String, List<ISymbol>> e : cuSymbols.entrySet()) {
				if (e.getValue().size() > 0) { 
					return true; 
				}
			}
		}
		return false;
	}

	private String printSymbols(ISymbolContext symbolContext,
			List<Map<String, List<ISymbol>>> variables)
			throws PropertyException, DebugException {
		StringBuilder sb = new StringBuilder();
		String compUnitSeparator = "";
		
		// With a filter, the output opens with the filter message and a blank line.
		if (pattern != null) {
			sb.append(getFilterMessage().getLocalisedValue(pattern));
			sb.append(Platform.LS);
			sb.append(Platform.LS);	
		}
		
		for (Map<String, List<ISymbol>> vars : variables) {
			for (Map.Entry<String, List<ISymbol>> e : vars.entrySet()) {
				String compUnitName = e.getKey();
				// Null-keyed symbols are skipped here and printed after the named units of the
				// same map.
				if (compUnitName == null) {
					continue;
				}
				// The heading is written only ahead of a unit's first symbol, so a unit with an
				// empty list prints nothing, though it still sets the blank-line separator for the
				// next group.
				String separator = compUnitSeparator + getCompUnitNamer()
						.format(compUnitName).getLocalisedValue() +
						Platform.LS;
				for (ISymbol s : e.getValue()) {
					sb.append(separator);
					printSymbol(sb, symbolContext, s);
					separator = Platform.LS;
				}
				// After the first unit, each new heading is preceded by two line separators, which
				// leaves a blank line between groups.
				compUnitSeparator = Platform.LS + Platform.LS;
			}
			if (vars.containsKey(null)) {
				String separator = 
					compUnitSeparator +
					Messages.LOW_LEVEL_SYMBOLS.getLocalisedValue() + 
					Platform.LS;
				for (ISymbol elfSymbol : vars.get(null)) {
					sb.append(separator);
					// Low-level symbols show only the address column and the name, with no type
					// and no static marker.
					printSymbolAddress(sb, symbolContext, elfSymbol);
					sb.append(elfSymbol.getName());

					separator = Platform.LS;
				}
			}
		}
		return sb.toString();
	}
	
	private void printSymbol(StringBuilder builder, ISymbolContext symbolContext, ISymbol s) 
			throws DebugException, PropertyException {
		printSymbolAddress(builder, symbolContext, s);
		// A symbol is marked static unless it has the external property and that property is true,
		// so one with no external property counts as static.
		if (!(s.getProperties().hasExternal()) || ! s.getProperties().getExternal()) {
			builder.append("static ");
		}
		builder.append(formatFound(s, symbolContext));
		builder.append(";");
	}

	protected void printSymbolAddress(StringBuilder builder,
			ISymbolContext symbolContext, ISymbol s) throws DebugException {
		IAddress address = SymbolUtil.getAddress(s, symbolContext);
		if (address != null) {
			builder.append(address);
		} else {
			// Spaces fill the address column when the symbol has no address; two more spaces then
			// separate that column from the text.
			builder.append("          ");
		}
		builder.append("  ");
	}

	@Override
	public void validate(IConnection context, DSInternalState dsState)
			throws DSException {
		
		List<Parameter> params = getRawParameters();

		if (getParameters().size() >= 1) {
			StringBuilder b = new StringBuilder();
			
			/* Concatenate parameters together. */
			for (int i = 0; i < params.size(); i++) {
				String paramValue = params.get(i).getValue();
				
				b.append(paramValue);
			}
			
			try {
				WildCardStyleSetting style = context
						.getSettingsRegistry().findSetting(WildCardStyleSetting.KEY);
				/* trim leading/trailing space chars to make pattern lookup 
				 * easier */
				pattern = getCanonicalText().trim();
				// Leading and trailing spaces are trimmed before compiling, and the style held in
				// the setting decides how the text becomes a regular expression.
				regexp = style.getValue().compile(pattern);
			} catch  (PatternSyntaxException e) {
				// A syntax error reports the first raw parameter, not the whole joined pattern.
				throw new DSException(Messages.INVALID_REGEXP.format(params.get(0)));
			} catch (SettingsException settingsException) {
				throw new DSException(Messages.COULD_NOT_RETRIEVE_SETTING.format(
						settingsException.getFormattedMessage()));
			}
		}
		
		// there should be no options
		if (getOptions().size() != 0) {
			// Flags are checked only after the pattern, so a bad pattern is reported ahead of an
			// unsupported flag.
			throw new DSException(Messages.COMMAND_TAKES_NO_FLAGS.format(getCommandName()));
		}
	}
}
