/*
 * Renders debugger call-stack frames as text into a CharArrayWriter. printStackFrames walks frames
 * from the top of the selected thread's stack and renders each into its own buffer through
 * printLevel. It then copies a chosen range, followed by a stack-limit or more-frames notice;
 * printStackFrame renders a single frame. Each frame line is a level prefix from levelFormat
 * followed by the first function or image description of the program address, or the bare address
 * if there is none. When locals are requested they follow as tab-indented lines. printVariable
 * shows a symbol's value through the replaceable outputFormatter and reports evaluation failures
 * inline instead of aborting.
 */
package com.belbelio.debug.interpreter.ds.commands.stack;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescriber;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescription;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.ITypeFormatter;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.logging.ConsoleFormatter;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;
import com.belbelio.debug.output.OutputFormatter;
import com.belbelio.debug.output.SymbolFormatter;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Platform;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the level format and the value formatter used for every frame it renders; both can be
 * replaced through setters, while the static type formatter is shared by all instances.
 */
public class StackPrinter {
	
	/**
	 * Type formatter.
	 */
	private static final ITypeFormatter TYPE_FORMATTER = new CTypeFormatter();
	
	/**
	 * Value formatter.
	 */
	private IExpressionValueFormatter outputFormatter = OutputFormatter.create(OutputFormatter.Kind.DS);

	/**
	 * Stack frame format
	 */
	private String levelFormat = "#%d ";
	
	/**
	 * Renders one frame with its arguments but without locals or types; a null frame writes
	 * nothing.
	 */
	public void printStackFrame(IConnection connection, DSInternalState interpreterState, IStackFrame stackFrame, int currentStackLevel, CharArrayWriter caw) throws PropertyException, DebugException {
		if (stackFrame != null) {
			printLevel(interpreterState, caw, currentStackLevel, stackFrame, false, true, false);
		}
	}

	/**
	 * Frame 0 is the top of the stack and higher levels are further from it; stackLimit 0 means no
	 * limit, and selectedFrame picks which collected frames are written.
	 */
	public void printStackFrames(IConnection connection, DSInternalState interpreterState, int stackLimit, int selectedFrame, CharArrayWriter caw, IExecutionContext selectedThread, boolean enablePrintLocalVars) throws DebugException {
		List<String> frames = new ArrayList<String>();
		IStackWalker sw = connection.getStackContext().getStackWalker(); 
		int level = 0;

		String stackLimitMessage = null;
		// The walk continues while selectedFrame is negative or still above level, so a
		// selectedFrame of 3 collects levels 0 to 2 and a selectedFrame of 0 collects none.
		IStackFrame currentFrame = sw.getTopStackFrame(selectedThread);
		// Print the whole stack to a list of strings
		while (currentFrame != null && (!(selectedFrame >= 0) || !(selectedFrame <= level))) {
			// With a limit of 5, levels 0 to 4 are collected and then the walk stops, and the
			// limit notice replaces the more-frames notice.
			if (stackLimit != 0 && level >= stackLimit) {
				stackLimitMessage = Messages.STACK_FRAME_LIMIT_REACHED.format(stackLimit).getLocalisedValue();
				break;
			}
			// Each frame goes to its own buffer so the range to keep can be chosen once the walk
			// has ended.
			CharArrayWriter subCaw = new CharArrayWriter();
			printLevel(interpreterState, subCaw, level, currentFrame, enablePrintLocalVars, true, false);
			frames.add(subCaw.toString());
			currentFrame = sw.nextStackFrame(currentFrame);
			level++;
		}
		
		// Work out range of stack frame to print
		int start = 0;
		int end = frames.size();
		// A negative selectedFrame keeps the last |selectedFrame| collected frames: with 10 frames
		// and -3, start is 7 and levels 7 to 9 print; -20 gives -10, which is clamped to 0 below.
		if (selectedFrame < 0) {
			start = end + selectedFrame;
		}
		if (start < 0) {
			start = 0;
		}

		// Print the stack frame(s)
		for (int i = start; i < end; i++) {
			caw.append(frames.get(i));
		}
		
		if (stackLimitMessage != null) {
			caw.append(stackLimitMessage);
			caw.append(Platform.LS);				
		} else {
			// A frame still pending here means the walk stopped on selectedFrame, so frames exist
			// beyond those shown.
			if (currentFrame != null) {
				caw.append(Messages.MORE_STACK_FRAMES.getLocalisedValue());
				caw.append(Platform.LS);		
			}
		}

	}
	
	/**
	 * Sets the format of the stack frame level indicator.
	 * @param format format string
	 */
	public void setLevelFormat(String format) {
		this.levelFormat = format;
	}
	
	/**
	 * Replaces the formatter that printVariable uses for values; frames printed afterwards use the
	 * new one.
	 */
	public void setOutputFormatter(IExpressionValueFormatter formatter) {
		this.outputFormatter = formatter;
	}


	/**
	 * Prints the scope of the stack frame and, optionally, its local variables.
	 * @param state <code>DSInternalState</code>
	 * @param caw <code>CharArrayWriter</code>
	 * @param level <code>int</code> stack level 
	 * @param currentFrame <code>IStackFrame</code>
	 * @param enablePrintLocalVars <code>boolean</code> whether or not to print local variables
	 * @param enablePrintArgs <code>boolean</code> whether or not to print arguments
	 * @param enablePrintType <code>boolean</code> whether or not to print type
	 * @throws PropertyException if a symbol property is illegal.
	 * @throws DebugException if a stack frame is not valid
	 */
	private void printLevel(DSInternalState state, CharArrayWriter caw, int level, IStackFrame currentFrame,
			boolean enablePrintLocalVars, boolean enablePrintArgs, boolean enablePrintType) throws PropertyException, DebugException {
		// The scope line is written first, so the frame's locals appear beneath it.
		printScope(state, currentFrame, caw, level, enablePrintArgs, enablePrintLocalVars, enablePrintType);
		if (enablePrintLocalVars) {
			printLocals(enablePrintType, currentFrame.getSymbolContext(), caw);			
		}
	}

	/**
	 * Only the first description of kind FUNCTION or IMAGE is printed, even if more follow, and
	 * descriptions of other kinds are skipped; when none match, the raw program address is printed
	 * in brackets.
	 */
	private void printScope(DSInternalState state, IStackFrame frame, CharArrayWriter caw, int level, boolean printArgs, boolean printLocals, boolean printType) throws DebugException {
		ISymbolContext symbolContext = frame.getSymbolContext();
		IAddressDescriber describer = symbolContext.getConnection().getAddressDescriber();
		List<IAddressDescription> descs = describer.getAllAddressDescriptions(frame.getProgramAddress());
		// The level prefix is written before any description, so every frame line starts with it.
		printLevel(caw, level);
		boolean foundHighLevelScope = false;
		for (IAddressDescription desc : descs) {
			switch(desc.getLocationKind()) {
				case FUNCTION:
					foundHighLevelScope = true;
					printFunction(state, frame, desc, caw, printType, printArgs);
					break;
				case IMAGE:
					foundHighLevelScope = true;
					printImage(frame.getProgramAddress(), desc, caw);
					break;
				default:
					break;
			}
			if (foundHighLevelScope) {
				break;
			}
		}
		if (!foundHighLevelScope) {
			printContext(frame.getProgramAddress(), caw);
		}
	}

	/**
	 * The format is applied by String.format with the level as its only argument; the default "#%d
	 * " turns level 2 into "#2 ".
	 */
	protected void printLevel(CharArrayWriter caw, int level) {
		caw.append(String.format(levelFormat, level));
	}

	/**
	 * Without a symbol, only the description's name is written; with printType, the function's
	 * type, or "void" when it has none, precedes the name. Function and inlined-function symbols
	 * print as a qualified name with an argument list and source location. Other kinds print as
	 * the bracketed name plus the hex offset of the program address from the symbol's base
	 * address.
	 */
	private void printFunction(DSInternalState state, IStackFrame frame, IAddressDescription desc, CharArrayWriter caw, boolean printType, boolean printArg) throws PropertyException, DebugException {
		ISymbol function = desc.getSymbol();
		if (function == null) {
			caw.append(desc.getName());
			return;
		}
		if (printType) {
			if (function.getProperties().hasType()) {
				ITypeSymbol type = function.getProperties().getType();
				TYPE_FORMATTER.write(caw, type, "", frame.getSymbolContext(), false, false);
			} else {
				caw.append("void"); //$NON-NLS-1$
			}
			caw.append(" "); //$NON-NLS-1$
		}
		switch(function.getKind()) {
		case SymbolKinds.FUNCTION:
		case SymbolKinds.INLINED_FUNCTION:
			ISymbolFormatter formatter = SymbolFormatter.create();
			caw.append(formatter.getFullyQualifiedName(function));
			ExecutionContextProperties ecp = frame.getExecutionContext().getContextProperties();
			// For a stop-mode context flagged true that has no underlying execution context, the
			// parameters are not evaluated and an empty list is printed.
			if (ecp.contains(StopModeThread.IS_STOP_MODE_CONTEXT)
					&& ecp.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT).booleanValue()
					&& !ecp.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)) {
				caw.append("()" + getSourceLocation(state, frame) + Platform.LS); //$NON-NLS-1$
			} else {
				List<ISymbol> funcArgs = function.findChildSymbols(createKindSymbolFilter(SymbolKinds.PARAMETER));
				// The count includes artificial parameters, so a function whose parameters are all
				// artificial prints "(  )" with nothing inside.
				if (printArg && funcArgs.size() > 0) {
					caw.append("( "); //$NON-NLS-1$
					List<ISymbol> children = function.findChildSymbols(createKindSymbolFilter(SymbolKinds.PARAMETER));
					List<ISymbol> vars = getNonArtificalVars(children);
					for (int i = 0; i < vars.size(); i++) {
						ISymbol p = vars.get(i);
						// Each parameter prints as name = value through printVariable, and commas
						// go only between entries.
						printVariable(frame.getSymbolContext(), p.asParameterSymbol(), caw, printType);
						if (i < vars.size() - 1) {
							caw.append(", ");
						}
					}
					caw.append(" )" + getSourceLocation(state, frame) + Platform.LS); //$NON-NLS-1$
				} else {
					caw.append("()" + getSourceLocation(state, frame) + Platform.LS); //$NON-NLS-1$
				}
			}
			break;
		default:
			IAddress startAddress = desc.getSymbol().getProperties().getBaseAddress();
			long offset = frame.getProgramAddress().offsetFrom(startAddress);
			// A positive offset from the symbol's base address is appended in hex; an offset of
			// zero or less prints the name alone.
			if (offset > 0) {
				caw.append("[" + desc.getName() + "+" + HexNumberHelper.longToHexString(offset) + "]" + Platform.LS); //$NON-NLS-1$
			} else {
				caw.append("[" + desc.getName() + "]" + Platform.LS); //$NON-NLS-1$
			}
			break;
		}
	}

	/**
	 * Finds the source location of the stack frame, to be appended to the function name
	 * @param state <code>DSInternalState</code> state
	 * @param frame <code>IStackFrame</code> frame
	 * @return <code>String</code> source location
	 * @throws PropertyException if a symbol property is illegal.
	 * @throws DebugException if a stack frame is not valid 
	 */
	private String getSourceLocation(DSInternalState state, IStackFrame frame) throws PropertyException, DebugException {
		ISourceLocationSearch search = frame.getSymbolContext().getSourceLocationSearch();
		if (search != null) {
			IAddress address = frame.getProgramAddress();
			// Only the first location found for the address is used; its full file path is passed
			// through state.getSourcePath before being formatted with the line number.
			List<ISourceLocation> locations = search.findSourceLocationsByAddress(address, null);
			if (!locations.isEmpty()) {
				ISourcePosition position = locations.get(0).getSourcePosition();
				final String f = position.getSourceFile().getFullPathName().toString();				

				return new StringBuilder(" ")
					.append(Messages.SOURCE_AT.format(state.getSourcePath(f), position.getLine())
						.getLocalisedValue()).toString();
			}
		}
		// With no search facility or no location the suffix is empty, so the frame line ends right
		// after the argument list.
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Writes an opening bracket, the name, a space, the address and a trailing space before the
	 * closing bracket, then a line break.
	 */
	private void printImage(IAddress address, IAddressDescription desc, CharArrayWriter caw) throws DebugException {
		caw.append(new StringBuilder("[").append(desc.getName()).append(" ")
			.append(address.toString())
			.append(" ").append("]").append(Platform.LS).toString());
	}
	
	/**
	 * Retrieve all non-artifical symbols.
	 * Artifical symbols are those created by the compiler and don't appear in the source.
	 * @param children <code>List<ISymbol></code> of all children
	 * @return <code>List<ISymbol></code> of all non-artificial children
	 * @throws DebugException if any children are not valid
	 * @throws PropertyException if a child's property is illegal
	 */
	private List<ISymbol> getNonArtificalVars(List<ISymbol> children) throws PropertyException, DebugException {
		// Keeps the input order and drops only symbols whose artificial property is true.
		List<ISymbol> vars = new ArrayList<ISymbol>();
		for (ISymbol child: children) {
			if (!child.getProperties().getArtificial()) {
				vars.add(child);
			}
		}
		return vars;
	}
	
	/**
	 * Prints the symbol into the <code>CharArrayWriter</code>.
	 * @param context <code>ISymbolContext</code> symbol context
	 * @param child <code>ISymbol</code> symbol to print
	 * @param caw <code>CharArrayWriter</code> to print into
	 * @param printType if <code>boolean</code> to print type
	 * @throws DebugException if the symbol is not valid
	 * @throws PropertyException if a symbol property is illegal
	 */
	public void printVariable(ISymbolContext context, ISymbol child, CharArrayWriter caw, boolean printType)
			throws PropertyException, DebugException {
		
		// The value is written by outputFormatter using the symbol context's execution context.
		IExecutionContext execContext = context.getExecutionContext();
		ITypeSymbol type = child.getProperties().getType();
		if (printType) {
			TYPE_FORMATTER.write(caw, type, child.getName(), context, false, false);
		}
		IAddress startScope = null;
		if (child.getProperties().hasStartScope()) {
			startScope = child.getProperties().getStartScope();
		}
		IAddress programAddress = context.getProgramAddress();
		// A start scope after the program address means the variable is not live yet (for example,
		// a start of 0x20 with the program at 0x10), so no read is attempted.
		if (startScope != null && startScope.compareTo(programAddress) > 0) {
			caw.append(child.getName() + " ");
			caw.append("= ");
			caw.append("<" + Messages.NOT_IN_SCOPE.getLocalisedValue() + ">"); 
		} else {
			if (child.getProperties().hasLocation()) {
				try {
					// The value is read before the name is written, so a failed read leaves only
					// the error text, while a failure inside the formatter follows the "name = "
					// already written.
					IExpressionValue value = child.getProperties().getLocation(context, type);
					caw.append(child.getName() + " ");
					caw.append("= ");
					outputFormatter.write(execContext, caw, value, child.getName());
				} catch (DebugException de) { 
					DebugException exception = new DebugException(Messages.DEBUG_ERROR_COMPUTING.format(child.getName()), de);
					try {
						ConsoleFormatter formatter = ConsoleFormatter.getInstance();
						caw.write(formatter.error(exception));
					} catch (IOException ie) {
						throw new RuntimeException(ie);
					} 
				} catch (RuntimeException re) {
					DebugException exception = new DebugException(Messages.INTERNAL_ERROR_COMPUTING.format(child.getName()), re);
					try {
						ConsoleFormatter formatter = ConsoleFormatter.getInstance();
						caw.write(formatter.error(exception));
					} catch (IOException ie) {
						throw new RuntimeException(ie);
					}  
				}
			} else {
				// With no location there is nothing to read, so the value is reported as optimised
				// away.
				caw.append(child.getName() + " ");
				caw.append("= ");
				caw.append("<" + Messages.VALUE_OPTIMISED_AWAY_BY_COMPILER.getLocalisedValue() + ">"); 
			}
		}
	}
	
	/**
	 * Accepts symbols of the given kind unless their declaration property is present and true;
	 * symbols without that property pass. childrenToSearch returns every child of a symbol by
	 * passing null as the filter.
	 */
	private ISymbolFilter createKindSymbolFilter(final int KIND) {
		return new ISymbolFilter() {
			public boolean returnSymbol(ISymbol symbol) throws DebugException {
				boolean result = symbol.getKind() == KIND;
				if (result) {
					if (symbol.getProperties().hasDeclaration()) {
						result = !symbol.getProperties().getDeclaration();
					}
				}
				return result;
			}
			public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
				return symbol.findChildSymbols(null);
			}
		};
	}

	private void printContext(IAddress address, CharArrayWriter caw) throws DebugException {
		caw.append("[" + address + "]" + Platform.LS);
	}
	
	private void printLocals(boolean printType, ISymbolContext symbolContext, CharArrayWriter caw) throws DebugException {
		// Starts at the innermost scope found with the DWARF scope filter.
		ISymbol currentScope = symbolContext.getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
		List<ISymbol> locals = new ArrayList<ISymbol>();
		while (true) {
			// Catch, lexical-block and with-statement scopes add their variables and move to the
			// parent; a function or inlined function adds its variables and ends the walk; any
			// other kind ends it without adding. So a block nested in a function lists the block's
			// variables first, then the function's.
			switch (currentScope.getKind()) {
				case SymbolKinds.FUNCTION:
				case SymbolKinds.INLINED_FUNCTION:
					addVariables(currentScope, locals);
					break;
				case SymbolKinds.CATCH_BLOCK:
				case SymbolKinds.LEXICAL_BLOCK:
				case SymbolKinds.WITH_STATEMENT:
					addVariables(currentScope, locals);
					// Walk out to the enclosing scope
					currentScope = currentScope.getParentSymbol();
					continue;
				default:
					break;
			}
			break;
		}
		// Each local prints on its own tab-indented line.
		for (ISymbol local : locals) {
			caw.append("\t");
			printVariable(symbolContext, local, caw, printType);
			caw.append(Platform.LS);
		}
	}
	
	/**
	 * Appends the scope's variables that are neither declarations nor artificial, in the order the
	 * search returns them.
	 */
	private void addVariables(ISymbol scope, List<ISymbol> printedLocals) throws DebugException {
		// Search for local variables
		List<ISymbol> children = scope.findChildSymbols(createKindSymbolFilter(SymbolKinds.VARIABLE));
		List<ISymbol> vars = getNonArtificalVars(children);
		for (ISymbol var: vars) {
			printedLocals.add(var);
		}
	}


}
