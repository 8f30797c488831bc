/*
 * Turns the location text of a break or tbreak style command into a user breakpoint location, in
 * two stages. validateBreakLocation runs first: it tries the patterns below in a fixed order and,
 * on the first match, fills the file and line, function, offset, line, address or expression
 * fields. parseBreakpointLocation later reads those fields in its own priority order and builds
 * the location. Relative lines and offsets are resolved against the source file at the stopped
 * program address. With no location text, the current execution address is used. Subclasses say
 * whether a condition is accepted and may replace the current-location handling.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.engine.breakpoints.UserBreakpointLocation;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.engine.sources.SourceFileName;
import com.belbelio.debug.core.engine.sources.SourcePosition;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSIntParser;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract class to hold common method/members for instruction-based breakpoint commands.
 * As regards semantics this class deals with:
 *    break filename:linenumber
 *    tbreak filename:linenumber
 *    break filename::function
 *    tbreak filename::function
 *    break filename:
 *    tbreak filename:
 *    break function
 *    tbreak function
 *    break
 *    tbreak 
 *   
 */
public abstract class AbstractInstructionBreakFindCommand extends AbstractBreakFindCommand {
	
	static final Pattern fileNumber = Pattern.compile("((?:[A-Za-z]:[\\\\/])?[^:]*):([0-9]+)"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Optional file part with a single colon, then an identifier that may start with ~ and may
	 * contain $, ~ or ::, e.g. main.c:foo gives file main.c and function foo; ns::f matches with
	 * no file part because :: is allowed inside the identifier.
	 */
	static final Pattern fileFunction = Pattern.compile("(?:((?:[A-Za-z]:[\\\\/])?[^:]*):)?([~]?[A-Za-z_](?:[A-Za-z0-9_\\$~]|::)*)");  //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Same as the pattern above but with :: after the file, e.g. main.c::foo gives file main.c and
	 * function foo, which the single-colon pattern cannot match; ::foo gives an empty file part.
	 */
	static final Pattern fileFunction2 = Pattern.compile("(?:((?:[A-Za-z]:[\\\\/])?[^:]*)::)?([~]?[A-Za-z_](?:[A-Za-z0-9_\\$~]|::)*)");  //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Optional colon-terminated prefix, then the rest of the text as an expression, e.g. a.c:x+1
	 * gives prefix a.c and expression x+1.
	 */
	static final Pattern fileExpression = Pattern.compile("(?:((?:[A-Za-z]:[\\\\/])?[^:]*):)?(.*)");  //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * A sign makes the number an offset from the current line, e.g. +3 or -2; without a sign, e.g.
	 * 15, it is an absolute line.
	 */
	static final Pattern offsetNumber = Pattern.compile("([+-])?([0-9]+)"); //$NON-NLS-1$ //$NON-NLS-2$
	
 	/**
 	 * Filled by validateBreakLocation and read by parseBreakpointLocation; -1 for line and 0 for
 	 * offset mean not given, so an offset of +0 behaves like no location text.
 	 */
 	protected String funcName = null;
 	protected String fileName = null;
 	protected String addressString = null;
 	protected int line = -1;
 	protected int offset = 0;
 	protected String expression;
	
	/**
	 * Constructor
	 * @param pe parsed command
	 * @param handle command handle
	 * @param unsupportedFlags flags the command does not support
	 * @throws DebugException
	 */
	public AbstractInstructionBreakFindCommand(ParsedCommand pe, ICommandHandle handle,
			List<String> unsupportedFlags) throws DebugException {
		
		super(pe, handle, unsupportedFlags);
	}
	
	@SuppressWarnings("nls")
	@Override
	protected IUserBreakpointLocation parseBreakpointLocation(IConnection connection,
			DSInternalState state, IExecutionContext execContext) throws BreakpointResolutionException, DebugException,
			BreakpointException, FeatureNotSupportedException, DSException, RegisterException {
		
		IUserBreakpointLocation breakLoc = null;

		// Branches are tested in order and the first that holds wins; null is returned only if
		// fileName is set without a line and nothing else is set.
		if (fileName != null && line != -1) {
			SourceFileName sourceFileName = new SourceFileName(fileName);
			// The text as typed serves both as the source file name and as its local path.
			sourceFileName.setLocalPathName(new PathString(fileName));
			breakLoc = new UserBreakpointLocation(new SourcePosition(sourceFileName, line, 0));
		} else if (funcName != null) {
			breakLoc = new UserBreakpointLocation(funcName, fileName);
		} else if (offset != 0) {
			ISourcePosition pos = resolveOffsetInCurrentFile(offset, connection, execContext, state);
			breakLoc = new UserBreakpointLocation(pos);
		} else if (line != -1) {
			ISourcePosition pos = resolveLineInCurrentFile(line, connection, execContext, state);
			breakLoc = new UserBreakpointLocation(pos);
		} else if (addressString != null) {

			IAddress address;
			try {
				// The text is first tried as a literal address; only an AddressFormatException
				// leads to evaluating it as a C expression in the context's symbol scope.
				address = connection.getAddressFactory().createAddress(execContext, addressString);
			} catch (AddressFormatException e) {
				try {
					// maybe it's an expression yielding an address
					IExpressionEvaluator exprEvaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C"); //$NON-NLS-1$
					IExpressionValue exprValue = exprEvaluator.evaluate(addressString, connection.getSymbolContext(execContext));
					address = exprValue.readTypedAsAddress(execContext);
				} catch (DebugException de) {

					// Any failure while evaluating is reported with the NOT_POS_INT message,
					// keeping the original exception as the cause.
					throw new DSException(Messages.NOT_POS_INT.format(addressString),  de);
				}
			}

			// The location is the single resolved address.
			breakLoc = new UserBreakpointLocation(Collections.singleton(address));

		} else if (expression != null) {
			// The expression text is passed on unevaluated.
			breakLoc = new UserBreakpointLocation(expression);
		} else if (fileName == null && line == -1 && funcName == null && offset == 0 
				&& addressString == null && expression == null && breakLoc == null) {
			//Call back to sub-class to help locate current position
			breakLoc = getBreakpointLocationOnCurrentLocation(connection, execContext);
		}
		
		return breakLoc;
	}
	
	/**
	 * When break or tbreak is placed without any additional qualification
	 * @param context
	 * @return breakpoint location of current position
	 * @throws RegisterException
	 * @throws FeatureNotSupportedException
	 * @throws DebugException
	 */
	protected IUserBreakpointLocation getBreakpointLocationOnCurrentLocation(IConnection context, IExecutionContext execContext) 
	throws RegisterException, FeatureNotSupportedException, DebugException {
		// The execution address is only read from a stopped context; a running one fails with
		// COMMAND_NOT_POSSIBLE_WHEN_RUNNING.
		if (context.isRunning(execContext)) {
			throw new DSException(Messages.COMMAND_NOT_POSSIBLE_WHEN_RUNNING);
		}
		// The breakpoint is placed at exactly the current execution address.
		Set<IAddress> bpAddrs = Collections.singleton(context.getExecutionState().getExecutionAddress(execContext));	
		
		return new UserBreakpointLocation(bpAddrs);
	}
	
	/**
	 * @throws BreakpointException
	 * @throws DebugException
	 */
	private ISourcePosition resolveLineInCurrentFile(int line, IConnection context, IExecutionContext execContext, DSInternalState state)
		throws BreakpointException, DebugException {
		IAddress currentAddr = getCurrentAddr(context, execContext, state);
		ISymbolContext symbolContext = state.getSymbolContext(execContext);
		ISourcePosition pos = getPosFromAddr(context, symbolContext, currentAddr);
		// forget any column information from the current program counter
		pos = new SourcePosition(pos.getSourceFile(),line,0);
		return pos;
	}
	/**
	 * @throws BreakpointException
	 * @throws DebugException
	 */
	private ISourcePosition resolveOffsetInCurrentFile(int offset, IConnection context, IExecutionContext execContext, DSInternalState state)
		throws BreakpointException, DebugException {
		IAddress currentAddr = getCurrentAddr(context, execContext, state);
		ISourcePosition pos = getPosFromAddr(context, state.getSymbolContext(execContext), currentAddr);
		pos = new SourcePosition(pos.getSourceFile(),pos.getLine() + offset,0);
		return pos;
	}
	/**
	 * Checks that the context is stopped before taking the program address from its symbol
	 * context; both relative forms go through here.
	 */
	private IAddress getCurrentAddr(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException, DebugException {
		
		checkContextIsStopped(context, execContext);

		return state.getSymbolContext(execContext).getProgramAddress();
	}
	
	/**
	 * @throws DebugException
	 */
	private ISourcePosition getPosFromAddr(IConnection context, ISymbolContext symbolContext, IAddress currentAddr)
			throws DebugException {
		ISourcePosition pos;
		ISourceLocationSearch sourceLocSearch = symbolContext.getSourceLocationSearch();
		// Maps the address back to source locations through the symbol context's search.
		List<ISourceLocation> locations = sourceLocSearch.findSourceLocationsByAddress(currentAddr, null);
		// TODO: We should really deal with the presence of multiple locations, but for now we'll assume the first
		if (locations.size() == 0) {
			// An address with no source location means there is no debug information, so relative
			// lines cannot be resolved.
			throw new BreakpointResolutionException(Messages.NO_DEBUG_INFO);
		} 
		// Only the first location is used.
		pos = locations.get(0).getSourcePosition();

		return pos;
	}
	


	/**
	 * @return whether the command accepts a condition
	 */
	protected abstract boolean acceptCondition();

	/**
	 * Patterns are tried from most to least specific and the first match returns, so the order
	 * decides meaning, e.g. main.c:42 is caught as file and line before the offset or expression
	 * patterns are tried; empty text sets nothing and leads to the current location.
	 */
	@Override
	protected void validateBreakLocation(String first, IConnection connection) throws DSException {
		if (first.length() == 0) {
			return;
		}
		Matcher m = fileNumber.matcher(first);
		if (m.matches()) {
			fileName = m.group(1);
			line = DSIntParser.parseInt(m.group(2));
			return;
		}
		m = fileFunction.matcher(first);
		if (m.matches()) {
			funcName = m.group(2);
			if (m.group(1) != null) {
				// The file is quoted and joined with ::, e.g. main.c:foo becomes "main.c"::foo.
				funcName = "\"" + m.group(1) + "\"::" + funcName;
			}
			return;	
		}
		m = fileFunction2.matcher(first);
		if (m.matches()) {
			funcName = m.group(2);
			if (m.group(1) != null) {
				// File name :: function name syntax
				if (m.group(1).length() > 0) {
					// main.c::foo becomes "main.c"::foo, the same form as the single-colon case.
					funcName = "\"" + m.group(1) + "\"::" + funcName;
				} else {
					
					// Beginning with "::" means no filename
					funcName = "::" + funcName;
				}
			}
			return;	
		}

		// Reached only for text that is neither file-qualified nor an identifier.
		m = offsetNumber.matcher(first);
		if (m.matches()) {
			if (m.group(1) != null) {
				offset = DSIntParser.parseInt(m.group(2));
				// Group 1 is + or -, so only a minus negates the value, e.g. -4 gives offset -4.
				if (m.group(1).contains("-")) {
					offset = - offset;
				}
			}
			else {
				line = DSIntParser.parseInt(m.group(2));
			}
			return;
		}			
		// A non-null result means the inherited parser accepted the text as an address.
		addressString = parseAddressString(first);
		if (addressString != null) {
			return;
		} else {
			// For a prefix, decides whether it names an address space, which is kept as is, or a
			// compilation unit, which is quoted and joined with ::.
			m = fileExpression.matcher(first);
			if (m.matches()) {
				StringBuilder b = new StringBuilder();
				String compUnit = m.group(1);
				if (compUnit != null) {
					// The prefix may name an address space rather than a compilation unit
					boolean isAddressSpace = false;
					try {
						for (IAddressSpace space : connection.getAddressFactory().getAddressSpaces()) {
							// Address-space prefixes are compared with their trailing colon; the
							// loop does not stop early, and any match marks the prefix as an
							// address space.
							if (space.getAddressPrefixes().contains(compUnit + ":")) { //$NON-NLS-1$
								isAddressSpace = true;
							}
						}
					} catch (DebugException e) {
						// address spaces unavailable: keep what was found so far
					}

					if (isAddressSpace == false) {
						// e.g. a.c:x+1 becomes "a.c"::x+1.
						b.append("\""); //$NON-NLS-1$
						b.append(compUnit);
						b.append("\"::"); //$NON-NLS-1$
					} else {
						b.append(compUnit);
						b.append(":");
					}
				}
				// The text after the prefix, or the whole text when there is no prefix, follows.
				b.append(m.group(2));
				expression = b.toString();
				return;				
			}
		}
		//	any other case will be parsed as an expression and 
		//  symbol/function names should result in the function being evaluated
		if (funcName == null && line == -1 && addressString == null) {
			// Reached only when no pattern matched and no address was parsed; the whole text then
			// becomes the expression.
			expression = first;
		}
	}
}
