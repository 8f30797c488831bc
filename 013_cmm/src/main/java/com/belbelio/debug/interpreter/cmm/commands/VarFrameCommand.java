/*
 * Prints the stack frame of the current execution context, with its arguments and local variables,
 * either as indented text or as a JSON structure. parseOption sets flags for showing arguments,
 * showing locals, walking caller frames and choosing JSON, and executeImpl reads them. executeImpl
 * picks a matching value formatter and asks getStackFrames to walk the stack. getStackFrame turns
 * each frame's innermost scope symbol into a Frame. That Frame holds either a function with its
 * parameters and variables, or a special label when the frame has no function scope. getValue
 * resolves each variable to a target value or to a placeholder message, and the accumulated text
 * becomes one info message on the command result.
 */
package com.belbelio.debug.interpreter.cmm.commands;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.ITypeFormatter;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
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
import java.util.List;
import java.util.Map;

/**
 * Flags set by parseOption are read during executeImpl, so options must be parsed before the
 * command executes.
 */
public class VarFrameCommand extends AbstractCMMCommand
{
	private static final String LOCALS = "locals";
	private static final String ARGUMENTS = "arguments";

	/**
	 * Shared factory for the text values used as frame names, special labels and placeholder
	 * messages.
	 */
	private static final ExpressionLocationFactory EXPRESSION_LOCATION_FACTORY = new ExpressionLocationFactory();

	private static final String JSON = "JSON";
	
	private static final ITypeFormatter TYPE_FORMATTER = new CTypeFormatter();
	
	private static final String OPTION_NOVAR = "NoVar";
	private static final String OPTION_ARGS = "Args";//default
	private static final String OPTION_LOCALS = "Locals";
	private static final String OPTION_CALLER = "Caller";
	private static final String OPTION_NOCALLER = "NoCaller";//default

	/**
	 * Intermediate view of one stack frame. special is null for function frames, which use args
	 * and locals; otherwise it holds a display label, and args and locals may be left unset.
	 */
	private static class Frame
	{
		ISymbol symbol;
		List<ISymbol> args;
		List<ISymbol> locals;
		/**
		 * Label printed instead of a signature: a symbol name found at the program address, that
		 * address as text, or an object name followed by "()".
		 */
		String special;
		ISymbolContext context;
	};
	
	/**
	 * Keeps parameters that are not artificial and not mere declarations; a symbol without a
	 * declaration property counts as a definition and is kept.
	 */
	private static final ISymbolFilter PARAMETER_FILTER = new ISymbolFilter() {

		@Override
		public boolean returnSymbol(ISymbol symbol) throws DebugException
		{
			boolean result = symbol.getKind() == SymbolKinds.PARAMETER;
			result &= !symbol.getProperties().getArtificial();
			result &= (!symbol.getProperties().hasDeclaration()) || !symbol.getProperties().getDeclaration();
			return result;
		}

		public List<ISymbol> childrenToSearch(ISymbol symbol)
		throws DebugException
		{
			return symbol.findChildSymbols(null);
		}
		
	};

	/**
	 * Same tests as PARAMETER_FILTER but for variable symbols, which the frame lists as its
	 * locals.
	 */
	private static final ISymbolFilter VARIABLE_FILTER = new ISymbolFilter() {

		@Override
		public boolean returnSymbol(ISymbol symbol) throws DebugException
		{
			boolean result = symbol.getKind() == SymbolKinds.VARIABLE;
			result &= !symbol.getProperties().getArtificial();
			result &= (!symbol.getProperties().hasDeclaration()) || !symbol.getProperties().getDeclaration();
			return result;
		}

		public List<ISymbol> childrenToSearch(ISymbol symbol)
		throws DebugException
		{
			return symbol.findChildSymbols(null);
		}
		
	};

	/**
	 * Defaults match the option comments: arguments shown, locals hidden, and only the top frame
	 * visited.
	 */
	private boolean args = true;
	private boolean locals = false;
	private boolean caller = false;
	/**
	 * Set by the JSON option; selects the JSON value formatter in executeImpl.
	 */
	private boolean json;

	private IExpressionValueFormatter formatter = null;

	@Override
	protected void doInitialize() {
		//nothing to do
	}

	@Override
	protected void initializeOptions(final Map<String, Boolean> optionsMap) {

		super.initializeOptions(optionsMap);
		fKnownOptions.put(OPTION_NOVAR, true);
		fKnownOptions.put(OPTION_ARGS, true);
		fKnownOptions.put(OPTION_LOCALS, true);
		fKnownOptions.put(OPTION_CALLER, true);
		fKnownOptions.put(OPTION_NOCALLER, true);
		fKnownOptions.put(JSON, true);
	}

	@Override
	protected void parseOption(final String option, final String[] arguments) {
		
		// Each flag keeps the value from the last option that touched it, so NoVar followed by
		// Args turns arguments back on while locals stay off.
		if (option.equalsIgnoreCase(OPTION_NOVAR)) { args = false; locals = false; }
		if (option.equalsIgnoreCase(OPTION_ARGS)) args = true;
		if (option.equalsIgnoreCase(OPTION_LOCALS)) locals = true;
		if (option.equalsIgnoreCase(OPTION_CALLER)) caller = true;
		if (option.equalsIgnoreCase(OPTION_NOCALLER)) caller = false;
		if (option.equalsIgnoreCase(JSON)) json = true;
	}

	@Override
	protected ICommandResult executeImpl(final IConnection connection,
										 final CMMInternalState state)
	throws DebugException
	{
		// This context is used for frame names and for argument and local types; each value is
		// read with its own frame's context instead.
		final IExecutionContext execContext = state.getInterpreter().getSharedState().getCurrentExecutionContext();
		ISymbolContext context = connection.getSymbolContext(execContext);

		Parameter[] params = getParameters();
		// The value formatter follows the JSON option, and the styler configuration extracted from
		// the parameters sets its style.
		if (json) {
			formatter = OutputFormatter.create(OutputFormatter.Kind.JSON);
		} else {
			formatter = OutputFormatter.create(OutputFormatter.Kind.CMM);
		}

		Tuple<List<Parameter>, OutputStylerConfiguration> t =
				CMMCommandFactory.extractStylerConfiguration(params);
		formatter.setStyle(t.tb);
		
		final ICommandResult result = getCommandResult();
		final CharArrayWriter caw = new CharArrayWriter();
		
		try
		{
			TupleList<String, TupleList<String, ? extends Object>> frames =
					new TupleList<String, TupleList<String, ? extends Object>>();

			// The JSON branch ignores the Args and Locals flags and always emits both lists.
			if (isOutputJSON()) {
				for (Frame frame : getStackFrames(connection, execContext)) {
					// Null frames come from stack frames whose scope could not be resolved, and
					// are skipped.
					if (frame == null) continue;

					// Special frames become single-element lists holding their label. The first
					// frame without a label gets its name, arguments and locals and then ends the
					// loop, so deeper frames are not written even with Caller set.
					if (frame.special == null) {
						TupleList<String, Object> frameList = new TupleList<String, Object>();
						//include the name of the frame
						frameList.add(null, EXPRESSION_LOCATION_FACTORY.createCharArray(context, frame.symbol.getName()));

						TupleList<String, Object> args = new TupleList<String, Object>();
						for (ISymbol arg: frame.args) {
							args.add(arg.getName(), getValue(frame.context, arg));
						}
						frameList.add(ARGUMENTS, args);

						TupleList<String, Object> locals = new TupleList<String, Object>();
						for (ISymbol local: frame.locals) {
							locals.add(local.getName(), getValue(frame.context, local));
						}
						frameList.add(new Tuple<String, Object>(LOCALS, locals));

						frames.add(null, frameList);
						break; //done
					} else {
						frames.add(null, TupleList.<String, Object>singletonTupleList(null, EXPRESSION_LOCATION_FACTORY.createCharArray(
								connection.getSymbolContext(execContext), frame.special)));
					}
				}
				formatter.write(execContext, caw, frames);
			} else {
				// level counts every stack frame, including the unresolved ones skipped below, so
				// the printed number matches stack depth; for example, the third frame prints
				// "-002|".
				int level = 0;
				for (Frame frame : getStackFrames(connection, execContext)) {
					if (frame == null) { level++; continue; }

					caw.append(String.format("-%03d|", level));
					
					if (frame.special == null) {
						String type;
						// A function symbol without a type property is printed as returning void.
						if (frame.symbol.getProperties().hasType()) {
							type = TYPE_FORMATTER.formatType(frame.symbol.getProperties().getType(), "", connection.getSymbolContext(execContext), false, false);
						} else {
							type = "void";
						}
						caw.append(type);
						caw.append(" ");
						caw.append(frame.symbol.getName());
						
						// With arguments hidden or absent, the signature ends in "()". Otherwise
						// arguments are joined as "type = value", so three arguments get commas
						// after the first two.
						if (args && !frame.args.isEmpty()) {							
							caw.append("( ");
							int i = 0;
							
							for (ISymbol arg : frame.args) {
								final String argType =
									TYPE_FORMATTER.formatType(arg.getProperties().getType(), arg.getName(), context, false, false);
								caw.append(argType);
								caw.append(" = ");
								formatter.write(execContext, caw, getValue(frame.context, arg), arg.getName());
								i++;
								if (i < frame.args.size()) {
									caw.append(", ");
								}
							}
							
							caw.append(" )");
							caw.append(Platform.LS);
						} else {
							caw.append("()");
							caw.append(Platform.LS);
						}

						// Each local goes on its own indented line, and every line except the last
						// ends in a comma.
						if (locals) {
							int i = 0;
							for (ISymbol local : frame.locals) {
								caw.append("     \t");
								final String localType =
									TYPE_FORMATTER.formatType(local.getProperties().getType(), local.getName(), context, false, false);

								caw.append(localType);
								caw.append(" = ");

								formatter.write(execContext, caw, getValue(frame.context, local), local.getName());

								i++;
								if (i < frame.locals.size()) {
									caw.append(",");
								}
								caw.append(Platform.LS);
							}
						}
					} else {
						// Object frame labels already end in "()", so only other labels, such as
						// addresses, are wrapped in square brackets.
						if (frame.symbol.getKind() != SymbolKinds.OBJECT) {
							caw.append("[");
						}
						caw.append(frame.special);
						if (frame.symbol.getKind() != SymbolKinds.OBJECT) {
							caw.append("]");
						}
						caw.append(Platform.LS);
					}
								
					caw.append(" --- end of frame");
					caw.append(Platform.LS);
					level++;
				}
			}
			// The text reaches the result only if every frame was written; a DebugException drops
			// the partial output and records the error instead.
			result.addInfo(new UnlocalisedMessage(caw.toString()));
		}
		catch (final DebugException e)
		{
			result.addError(e);
		}

		return result;
	}
	
	private List<Frame> getStackFrames(final IConnection connection,
									   final IExecutionContext execContext)
	throws DebugException
	{
		final IStackWalker walker = connection.getStackContext().getStackWalker();
		IStackFrame currentFrame = null;

		List<Frame> frames = new ArrayList<Frame>();
		currentFrame = walker.getTopStackFrame(execContext);

		// The body always runs for the top frame. Caller frames are visited only when the Caller
		// option is set, and the loop stops when the walker returns null.
		do {
			ISymbolContext symbolContext = currentFrame.getSymbolContext();

			// The DWARF scope lookup is tried first. When it finds nothing, or only an image or
			// root scope, the ELF scope filter is used instead.
			ISymbol currentScope = symbolContext.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
			if (currentScope == null ||
				currentScope.getKind() == SymbolKinds.IMAGE || currentScope.getKind() == SymbolKinds.ROOT) {
				currentScope = symbolContext.getMostLocalScopeSymbol(SymbolFilterFactory.ELF_SCOPE_FILTER);
			}
			frames.add(getStackFrame(symbolContext, currentScope));
	
			currentFrame = walker.nextStackFrame(currentFrame);
		} while (currentFrame != null && caller);

		return frames;
	}

	/**
	 * Builds a Frame according to the scope's kind, or returns null when no scope was found.
	 */
	private static Frame getStackFrame(ISymbolContext context, ISymbol scope) throws DebugException {
		
		Frame frame = null;

		if (scope != null) {
			switch (scope.getKind()) {
			// Image and file scopes have no function, so the frame is labelled with the symbol
			// found at the program address, or with the raw address text when no symbol matches.
			case SymbolKinds.IMAGE:
			case SymbolKinds.FILE:
				frame = new Frame();
				frame.symbol = scope;
				frame.context = context;
				
				IAddress address = context.getProgramAddress();
				ISymbol addressSymbol = SymbolUtil.addressToSymbol(context, address);
				
				if (addressSymbol != null) {
					frame.special = addressSymbol.getName();
				} else {								
					frame.special = context.getProgramAddress().toString();
				}
				break;
			// Block scopes recurse up the parent chain to build the enclosing frame, then append
			// their own variables to its locals. In nested blocks, the outer variables therefore
			// come first.
			case SymbolKinds.CATCH_BLOCK:
			case SymbolKinds.LEXICAL_BLOCK:
			case SymbolKinds.WITH_STATEMENT:
				frame = getStackFrame(context, scope.getParentSymbol());
				frame.locals.addAll(scope.findChildSymbols(VARIABLE_FILTER));
				frame.context = context;
				break;			

			case SymbolKinds.FUNCTION:
			case SymbolKinds.INLINED_FUNCTION:
				frame = new Frame();
				frame.symbol = scope;
				frame.args = scope.findChildSymbols(PARAMETER_FILTER);
				frame.locals = scope.findChildSymbols(VARIABLE_FILTER);
				frame.context = context;
				break;
			case SymbolKinds.OBJECT:
			case SymbolKinds.CODE_OBJECT:
				frame = new Frame();
				frame.symbol = scope;
				frame.special = scope.getName() + "()";
				frame.context = context;
				break;
			// Unknown kinds fall back to a label showing the program address.
			default: //try best guess fall back
				frame = new Frame();
				frame.symbol = scope;
				frame.special = context.getProgramAddress().toString();
			}
		}

		return frame;
	}
	
	/**
	 * Returns a variable's value or a placeholder in angle brackets. A variable whose start scope
	 * lies after the program address is not yet live: with a start scope of 0x1010 and a program
	 * address of 0x1000, the NOT_IN_SCOPE text is returned. A variable with no location gets the
	 * optimised-away text.
	 */
	private static IExpressionValue getValue(final ISymbolContext context, final ISymbol symbol)
	throws DebugException
	{
		IAddress startScope = null;
		
		if (symbol.getProperties().hasStartScope()) {
			startScope = symbol.getProperties().getStartScope();
		}
		
		if (startScope != null && startScope.compareTo(context.getProgramAddress()) > 0) {
			return EXPRESSION_LOCATION_FACTORY.createCharArray(context, "<" + Messages.NOT_IN_SCOPE.getLocalisedValue() + ">");
		} else if (symbol.getProperties().hasLocation()) {			
			return symbol.getProperties().getLocation(context, symbol.getProperties().getType());			
		} else {
			return EXPRESSION_LOCATION_FACTORY.createCharArray(context, "<" + com.belbelio.debug.core.engine.Messages.VALUE_OPTIMISED_AWAY_BY_COMPILER.getLocalisedValue() + ">");
		}
	}
	
}
