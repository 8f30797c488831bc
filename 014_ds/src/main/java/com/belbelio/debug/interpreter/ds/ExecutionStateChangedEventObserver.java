/*
 * Reacts to execution-state change events from a debug connection. It logs what happened at each
 * stop and keeps the interpreter's shared state up to date. observeEvent handles stops in
 * non-current contexts inside its loop and defers the current context's stop until after the loop,
 * so that stop's output comes last. A stop report runs in order: the stop-reason line, a VMID
 * change, the context, a file/function/image change against the previous stop, then the source
 * line with a caret marker or a disassembly. Temporary user breakpoints at the stop address are
 * deleted, and hit counts of user breakpoints are incremented with change and hit events sent.
 */
package com.belbelio.debug.interpreter.ds;

import com.belbelio.debug.core.engine.symbols.CodeObjectSymbolResolver;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescriber;
import com.belbelio.debug.core.interfaces.addresses.IAddressDescription;
import com.belbelio.debug.core.interfaces.breakpoints.AggregateBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointChangedEvent;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.settings.IBooleanSetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationFilter;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.BreakpointHelper;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.BreakpointSorter;
import com.belbelio.debug.interpreter.ds.settings.PrintCurrentVMIDSetting;
import com.belbelio.debug.interpreter.ds.settings.PrintStopInfoSetting;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.AbstractFormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;
import com.belbelio.util.ByteManipulator;
import com.belbelio.util.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for ExecutionStateChangedEvents.
 */
public class ExecutionStateChangedEventObserver implements IEventObserver<ExecutionStateChangedEvent> {

	private static final Log log = LogFactory.getLog(ExecutionStateChangedEventObserver.class);

	/**
	 * Shared with the rest of the interpreter. This class reads the current context, the last
	 * stopped location and the source path mapping from it, and writes the last stopped location,
	 * the last printed source and the running flags.
	 */
	private final DSInternalState dsInternalState;
	private final IConnection connection;
	/**
	 * Resolved once at construction. It is null when no matching symbol exists or the lookup
	 * throws, and a null value turns printVMID into a no-op.
	 */
	private final ISymbol vmidVariable;
	private final IBooleanSetting printVmidSetting;
	/**
	 * Starts at Integer.MAX_VALUE so the first VMID read is printed, unless it happens to equal
	 * that value.
	 */
	private int lastVmid = Integer.MAX_VALUE;

	/**
	 *
	 * @param connection reference to the connection instance
	 * @param dsInternalState Object containing the internal state of the interpreter
	 * @param interpreterRegistry reference to interpreters registry
	 */
	public ExecutionStateChangedEventObserver(IConnection connection, DSInternalState dsInternalState, InterpreterRegistry interpreterRegistry) {
		this.connection = connection;
		this.dsInternalState = dsInternalState;
		// Both lookups read the connection field, so it must be assigned first. Each is done only
		// once, so symbols or settings that appear later are never picked up.
		this.vmidVariable = lookupVMIDVariable();
		this.printVmidSetting = lookupPrintVMIDSetting();
	}

	private ISymbol lookupVMIDVariable() {
		try {
			final ISymbol root = connection.getSymbolController().getSymbolTable().getRootSymbol();
			// Only the first child symbol matching the name and kind is used. An empty result or a
			// DebugException gives null.
			final List<ISymbol> variables = root.findChildSymbols(SymbolFilterFactory.getFilter("$vmid", SymbolKinds.CURRENT_VMID));
			return variables.size() > 0 ? variables.get(0) : null;
		} catch (DebugException e) {
			return null;
		}
	}

	private IBooleanSetting lookupPrintVMIDSetting() {
		try {
			final ISettingsRegistry registry = connection.getSettingsRegistry();
			// Checking containsSetting first avoids calling findSetting on an absent key. A
			// missing setting yields null, which disables VMID printing.
			return registry.containsSetting(PrintCurrentVMIDSetting.KEY)
					? registry.findSetting(PrintCurrentVMIDSetting.KEY)
					: null;
		} catch (SettingsException e) {
			return null;
		}
	}

	/**
	 * Group 1 is the leading whitespace run. Because ".+" needs at least one character, a line
	 * made only of n whitespace characters gives a group of n-1.
	 */
	private static final Pattern LEADING_WHITESPACE_PATTERN = Pattern.compile("^(\\s+)(.+)$");

	@Override
	public void observeEvent(ExecutionStateChangedEvent event) {
		// An inconsistent state that was not expected is only warned about and still processed.
		// The next check returns early only when a consistent state was expected but not reached.
		if (!event.expectingConsistentState() && !event.isConsistentState()) {
			log.warn(Messages.INCONSISTENT_EXECUTION_STATE);
		}

		if (!event.isConsistentState() && event.expectingConsistentState()) {
			return;
		}

		IExecutionContext execContext = dsInternalState.getCurrentExecutionContext();
		IExecutionStatus currentStoppedEvent = null;
		// True when the event carries statuses for more than one context. It is passed on so each
		// stop report also names its context.
		boolean multipleContexts = event.getExecutionContextExecutionStatuses().size() > 1;
		for (IExecutionStatus stateEvent : event.getExecutionContextExecutionStatuses()) {
			if (stateEvent.isStopped()) {
				// The current context's stop is held back and reported after every other status.
				// Its output then follows any lines printed for other contexts.
				if (stateEvent.getExecutionContext().equals(execContext)) {
					currentStoppedEvent = stateEvent;
				} else {
					// In other contexts the stop is only reported when a breakpoint caused it.
					// Temporary breakpoint deletion and hit counting still run for every stopped
					// status.
					if (stateEvent.isStoppedDueToBreakpoint()) {
						observeStoppedEvent(stateEvent, multipleContexts);
					}
					observeTemporaryBreakpointEvent(stateEvent);
					observeStoppedBreakpointEvent(stateEvent);
				}
			} else if (stateEvent.isRunning()) {
				observeRunningEvent(stateEvent);
			} else if (stateEvent.isPoweredDown()) {
				observePoweredDownEvent(stateEvent);
			} else if (stateEvent.isHeldInReset()) {
				observeHeldInResetEvent(stateEvent);
			} else if (stateEvent.isPaused()) {
				observePausedEvent(stateEvent);
			}
		}

		if (currentStoppedEvent != null) {
			// A suspension for a semihosting operation prints nothing. Its temporary breakpoints
			// and hit counts are still processed below.
			if (!currentStoppedEvent.isSuspendedDueToSemihostingOperation()) {
				observeStoppedEvent(currentStoppedEvent, multipleContexts);
			}
			observeTemporaryBreakpointEvent(currentStoppedEvent);
			observeStoppedBreakpointEvent(currentStoppedEvent);
		}
	}

	/**
	 * Observes the {@link IExecutionStatus}.
	 *
	 * @param event event to observe
	 * @param multipleContexts whether multiple context events provided
	 */
	public void observeStoppedEvent(IExecutionStatus event, boolean multipleContexts) {
		// Guard for direct callers, since this method is public; observeEvent only passes stopped
		// statuses.
		if (!event.isStopped()) {
			return;
		}

		IExecutionContext execContext = event.getExecutionContext();

		// Walk from the top level frame of an active context to keep the OS & Stack Context data up to date.
		try {
			// A DebugException here is swallowed so that stop reporting below still happens.
			if (execContext.isActiveContext()) {
				IStackFrame top = connection.getStackContext().getTopLevelStackFrame(execContext);

				if (top != null) {
					connection.getStackContext().getStackWalker().nextStackFrame(top);
				}
			}
		} catch (DebugException ignore) {
			// do nothing
		}

		try {
			// Cleared on every stop, including stops that end up printing nothing.
			dsInternalState.setLastPrintedSource(null);

			IAddress stopAddress = event.getStopAddress().getAddress();
			// With no stop address only the context is printed. The last stopped location is
			// cleared, so the next printSourceChanged treats its stop as having no predecessor.
			if (stopAddress == null) {
				log.info(Messages.STOPPED_AT_UNKNOWN_ADDRESS);
				printExecutionContext(execContext);
				dsInternalState.setLastStoppedLocation(null);
				return;
			}
			/* If this event is caused by a breakpoint stopping, then we might decide not to
			 * actually print out that event.
			 */
			if (!shouldPrint(event)) {
				return;
			}
			// hasMessage swallows property and debug errors and treats them as no message, so
			// printStoppedAt is the fallback.
			if (hasMessage(event)) {
				// Simplify output for breakpoints with a message.
				log.info(getMessage(event));
			} else {
				printStoppedAt(event, stopAddress);
			}
			// Print VMID.
			printVMID(execContext);
			// Print execution context on stop only when multiple contexts are halted.
			if (multipleContexts) {
				printExecutionContext(execContext);
			}
			// Must run before setLastStoppedLocation, because it compares the new address with the
			// previous stop to decide whether to announce a file, function or image change.
			printSourceChanged(stopAddress);
			dsInternalState.setLastStoppedLocation(stopAddress);

			try {
				// In DS we only have to print out the location notification if the execution context for this execution status is the current context.
				if (event.getExecutionContext().equals(dsInternalState.getCurrentExecutionContext())) {
					printNotification(execContext, stopAddress);
				}
			} catch (DebugException de) {
				// Wraps the failure with the stop address. The outer catch then logs it, so no
				// DebugException escapes this method.
				throw new DebugException(Messages.UNABLE_TO_PRINT_LOCATION.format(stopAddress), de);
			}
		} catch (DebugException de) {
			log.error(de);
		}
	}

	/**
	 * Function to determine if we not only wish to print the stopping location, but also if the event should be printed at all.
	 * We only wish for this to be displayed if we want to see the stopped information AND the event is not the result of a silenced
	 * breakpoint.
	 *
	 * @param event the event to process
	 * @return boolean <em>true</em> if we should print, <em>false</em> otherwise
	 * @throws PropertyException
	 * @throws DebugException
	 */
	private boolean shouldPrint(IExecutionStatus event) throws PropertyException, DebugException {
		// When the PrintStopInfoSetting is false for this context nothing is printed, whatever
		// caused the stop.
		if (!connection.getSettingsRegistry().findSetting(PrintStopInfoSetting.KEY).getValue(event.getExecutionContext())) {
			return false;
		}
		// A stop from a breakpoint the debugger cannot identify is always shown.
		if (event.isStoppedDueToUnknownBreakpoint()) {
			return true;
		}
		if (event.isStoppedDueToBreakpoint()) {
			boolean print = false;
			// Prints if any stop breakpoint has no owning user breakpoint, or its owner lacks the
			// SILENCED property or has it false. The result is false only when every stop
			// breakpoint belongs to a silenced user breakpoint, and also when the list is empty.
			for (IBreakpoint bp : event.getStopBreakpoints()) {
				IUserBreakpoint ubp = findUserBreakpoint(bp, connection.getUserBreakpointControl().listUserBreakpoints());
				if (ubp == null) {
					print = true;
					break;
				}
				UserBreakpointProperties props = ubp.getUserBreakpointProperties();
				if (!props.contains(UserBreakpointProperties.SILENCED) || !props.getProperty(UserBreakpointProperties.SILENCED)) {
					print = true;
					break;
				}
			}
			return print;
		}
		// Stops not caused by breakpoints, such as halts or steps, are printed.
		return true;
	}

	/**
	 * Prints VMID when VMID value is changed.
	 *
	 * @param context current execution context
	 * @throws DebugException
	 */
	private void printVMID(IExecutionContext context) throws DebugException {
		// Any missing piece or a false setting for this context skips the VMID line entirely.
		if (vmidVariable == null || printVmidSetting == null || !printVmidSetting.getValue(context)) return;

		final ITypeSymbol vmidVariableType = vmidVariable.getProperties().getType();
		// The variable's value is located through the symbol context of the stopped execution
		// context, then read as raw bytes of its type.
		final IExpressionValue value = vmidVariable.getProperties().getLocation(connection.getSymbolContext(context), vmidVariableType);
		final byte[] bytes = value.readTyped(context);

		if (bytes.length == 0) return;

		// The line is printed only on a change, so stops reading 3, 3, then 5 print twice.
		// lastVmid is shared across all contexts.
		final int vmid = ByteManipulator.intFromBytes(bytes);
		if (vmid != lastVmid) {
			log.info(Messages.ON_VITRTUAL_MACHINE.format(vmid));

			lastVmid = vmid;
		}
	}

	/**
	 * Prints execution context information. Execution context can be a Core or Thread in an RTOS.
	 *
	 * @param execContext current execution context
	 * @throws DebugException
	 */
	private void printExecutionContext(IExecutionContext execContext) throws DebugException {
		if (execContext != null) {
			// Cores print name and identifier. Kernel threads, user processes and user threads
			// print the debugger identifier and identifier. Every other kind, and a null context,
			// prints nothing.
			switch (execContext.getKind()) {
				case CORE:
					log.info(Messages.ON_CORE.format(execContext.getName(), execContext.getIdentifier()));
					break;
				case KERNEL_THREAD:
				case USER_PROCESS:
				case USER_THREAD:
					log.info(Messages.IN_THREAD.format(execContext.getDebuggerIdentifier(), String.valueOf(execContext.getIdentifier())));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns the message of the first stop breakpoint that has one. Non-breakpoint stops, or
	 * breakpoints without messages, give null.
	 */
	private IFormattedMessage getMessage(IExecutionStatus event) throws PropertyException, DebugException {
		if (event.isStoppedDueToBreakpoint()) {
			for (IBreakpoint breakpoint : event.getStopBreakpoints()) {
				if (breakpoint.getBreakpointProperties().hasMessage()) {
					return breakpoint.getBreakpointProperties().getMessage();
				}
			}
		}
		return null;
	}

	private boolean hasMessage(IExecutionStatus event) {
		try {
			// Runs getMessage once here, and observeStoppedEvent calls it again to get the text.
			// Exceptions count as having no message.
			if (getMessage(event) != null) return true;
		} catch (PropertyException missingIgnore) {
			return false;
		} catch (DebugException e) {
			return false;
		}
		return false;
	}

	private void printStoppedAt(IExecutionStatus event, IAddress stopAddress) throws DebugException {
		// Generic fallback, kept when no stop breakpoint has an execution or data address
		// condition.
		IFormattedMessage message = Messages.EXECUTION_STOPPED_AT.format(stopAddress);
		if (event.isStoppedDueToUnknownBreakpoint()) {
			message = Messages.EXECUTION_STOPPED_AT_BREAKPOINT_OR_WATCHPOINT.format(stopAddress);
		} else if (event.isStoppedDueToBreakpoint()) {
			// The first breakpoint with a usable condition decides the message and ends the loop.
			// Execution conditions are checked hardware first, then software. Data conditions are
			// checked in the order access, read, write.
			for (IBreakpoint breakpoint : event.getStopBreakpoints()) {
				IBreakpointCondition<IAddress> condition = breakpoint.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
				if (condition == null) {
					condition = breakpoint.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
				}
				if (condition != null) {
					IAddress conditionAddress = condition.getValue();
					List<IUserBreakpoint> ubps = connection.getUserBreakpointControl().listUserBreakpoints();
					IUserBreakpoint ubp = findUserBreakpoint(breakpoint, ubps);
					// NOTE: ubp may not exist, so check for null
					if (ubp != null && ubp.getUserBreakpointProperties().contains(UserBreakpointProperties.SILENCED)) {
						boolean silenced = ubp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.SILENCED);
						// Skipping a silenced breakpoint also skips its data-condition check, so
						// the next breakpoint in the list may supply the message instead.
						if (silenced) {
							// Do not print out this message for a silenced breakpoint.
							continue;
						}
					}
					String number = findUserBreakpointNumber(breakpoint, conditionAddress);
					// Equal addresses give "stopped at breakpoint N". Otherwise the stop happened
					// elsewhere, for example stopping at 0x1004 for a breakpoint set at 0x1000,
					// and both addresses are shown.
					if (conditionAddress.equals(stopAddress)) {
						if (number != null) {
							message = Messages.EXECUTION_STOPPED_AT_BREAKPOINT_NUM.format(stopAddress, number);
						} else {
							message = Messages.EXECUTION_STOPPED_AT_BREAKPOINT.format(stopAddress);
						}
						break;
					}
					if (number != null) {
						message = Messages.EXECUTION_STOPPED_AT_BREAKPOINT_NUM_DUE_TO_BREAKPOINT_AT_ADDRESS.format(stopAddress, number, conditionAddress);
					} else {
						message = Messages.EXECUTION_STOPPED_AT_BREAKPOINT_DUE_TO_BREAKPOINT_AT_ADDRESS.format(stopAddress, conditionAddress);
					}
					break;
				}
				condition = breakpoint.findSelectedCondition(BreakpointConditions.DATA_ACCESS_ADDRESS);
				if (condition == null) {
					condition = breakpoint.findSelectedCondition(BreakpointConditions.DATA_READ_ADDRESS);
				}
				if (condition == null) {
					condition = breakpoint.findSelectedCondition(BreakpointConditions.DATA_WRITE_ADDRESS);
				}
				if (condition != null) {
					// The watchpoint message shows both the stop address and the watched data
					// address taken from the condition.
					message = Messages.EXECUTION_STOPPED_AT_WATCHPOINT.format(stopAddress, condition.getValue());
					break;
				}
			}
		}
		log.info(message);
	}

	private String findUserBreakpointNumber(IBreakpoint breakpoint, IAddress stopAddress) throws DebugException {
		// Finds the user breakpoint whose underlying breakpoints include this internal one.
		// Numbering uses the underlying list sorted by BREAKPOINT_SORTER, so the suffix index does
		// not depend on listing order.
		List<IUserBreakpoint> bps = connection.getUserBreakpointControl().listUserBreakpoints();
		for (IUserBreakpoint ubp : bps) {
			List<IUserAddressBreakpoint> underlying = new ArrayList<IUserAddressBreakpoint>(ubp.listUnderlyingBreakpoints());
			Collections.sort(underlying, BreakpointSorter.BREAKPOINT_SORTER);
			for (int i = 0; i < underlying.size(); i++) {
				IUserAddressBreakpoint bp = underlying.get(i);
				if (bp.getInternalBreakpoint().equals(breakpoint)) {
					if (ubp.getUserBreakpointProperties().contains(UserBreakpointProperties.ID_PROPERTY)) {
						Integer id = ubp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY);
						// A single underlying breakpoint gives just the ID, such as "3". With
						// several, the 1-based sorted position is appended, so the second of two
						// gives "3.2". A match without an ID property keeps searching, and no
						// match returns null.
						StringBuilder builder = new StringBuilder(id.toString());
						if (underlying.size() > 1) {
							builder.append('.');
							builder.append(Integer.toString(i + 1));
						}
						return builder.toString();
					}
				}
			}
		}
		return null;
	}

	private IUserBreakpoint findUserBreakpoint(IBreakpoint breakpoint, List<IUserBreakpoint> bps) {
		IUserBreakpoint foundUbp = null;
		// The loops never exit early, so if several user breakpoints own the same internal
		// breakpoint, the last one listed is returned. No match gives null.
		for (IUserBreakpoint ubp : bps) {
			for (IUserAddressBreakpoint bp : ubp.listUnderlyingBreakpoints()) {
				if (bp.getInternalBreakpoint().equals(breakpoint)) {
					foundUbp = ubp;
				}
			}
		}
		return foundUbp;
	}

	private void printNotification(IExecutionContext execContext, IAddress postAddr) throws DebugException {
		// Builds one line: the address, three spaces, then either "line,column   source text" or
		// the instruction disassembly when no source location exists.
		StringBuilder builder = new StringBuilder();
		builder.append(postAddr.toString());
		builder.append("   ");

		ISourceLocation postLoc = getLoc(postAddr);

		if (postLoc == null) {
			printDisas(builder, execContext, postAddr);
		} else {
			printLineInfo(builder, execContext, postLoc, postAddr);
		}
		// Wrapped as a NonLocalisableString so the built text is logged verbatim rather than
		// looked up as a localised message.
		log.info(new NonLocalisableString(builder.toString()));
	}

	private ISourceLocation getLoc(IAddress addr) throws DebugException {
		if (addr == null) {
			return null;
		} else {
			ISourceLocation loc = null;
			// A null filter is passed to the search, and only the first location found is used
			// when several map to the address.
			List<ISourceLocation> locs = connection.getSymbolController().getSourceLocationSearch().findSourceLocationsByAddress(addr, null);
			if (locs != null && locs.size() != 0) {
				loc = locs.get(0);
			}
			return loc;
		}
	}

	private void printLineInfo(StringBuilder builder, IExecutionContext execContext, ISourceLocation sourceLoc, IAddress addr) throws DebugException {
		ISourcePosition pos = sourceLoc.getSourcePosition();
		builder.append(pos.getLine());
		builder.append(",");
		builder.append(pos.getColumn());
		builder.append("   ");
		ISourceFileLocate sourceLocate = connection.getSymbolController().getSourceLocate();
		// Maps the debug-info file name to a file on this machine. A null result means the text
		// cannot be shown, and the method falls back to disassembly below.
		ISourceFileName resolvedSourceLocation = sourceLocate.findFile(sourceLoc.getSourcePosition().getSourceFile());
		String line = null;
		String fileName = sourceLoc.getSourcePosition().getSourceFile().getFullPathName().toString();
		if (resolvedSourceLocation == null) {
			log.info(Messages.UNABLE_TO_READ_SOURCE_FILE.format(fileName));
		} else {
			File f = new File(resolvedSourceLocation.getLocalPathName().toString());
			// Null when the file has fewer lines than the position or cannot be read. That also
			// leads to the disassembly fallback.
			line = getLine(pos, f);
			if (line == null) {
				log.info(Messages.FILE_HAD_NO_LINE.format(f.getAbsoluteFile().toString(), pos.getLine()));
			}
		}
		if (line != null) {
			// The width of the "address   line,col   " prefix. The caret line is padded by this
			// many spaces so carets sit under the source text.
			int beforeCount = builder.length();
			if (lineHasManyStatements(sourceLoc)) {
				int leadingWhiteSpaceCount = getLeadingWhiteSpaceCount(line);
				String statementIndicator = getStatementIndicator(sourceLoc, line);
				if (leadingWhiteSpaceCount != 0 && leadingWhiteSpaceCount < line.length()) {
					// The regex ensures the count is smaller than the line length whenever it is
					// non-zero, so some text always remains after stripping.
					line = line.substring(leadingWhiteSpaceCount);
				}
				builder.append(line);
				builder.append(Platform.LS);
				for (int i = 0; i < beforeCount; i++) {
					builder.append(" ");
				}
				if (leadingWhiteSpaceCount != 0 && leadingWhiteSpaceCount < statementIndicator.length()) {
					// The indicator was built against the unstripped line, so it is shortened by
					// the same whitespace count. This keeps the carets aligned with the stripped
					// text.
					statementIndicator = statementIndicator.substring(leadingWhiteSpaceCount);
				}
				// An indicator of only spaces, meaning zero or negative caret count, is left out.
				if (statementIndicator.trim().length() != 0) {
					builder.append(statementIndicator);
				}
			} else {
				// With a single statement on the line no marker is needed, so the text is just
				// trimmed.
				builder.append(line.trim());
			}
		} else {
			builder.append(getDisassembly(execContext, addr));
		}

	}

	private int getLeadingWhiteSpaceCount(String line) {
		Matcher m = LEADING_WHITESPACE_PATTERN.matcher(line);
		// Returns 0 when the line has no leading whitespace or has fewer than two characters. For
		// example, "\tfoo" gives 1.
		if (m.matches()) {
			String leadingWhiteSpace = m.group(1);
			return leadingWhiteSpace.length();
		}
		return 0;
	}

	private boolean lineHasManyStatements(ISourceLocation sourceLoc) throws DebugException {
		ISourceLocationSearch sourceLocSearch = connection.getSymbolController().getSourceLocationSearch();
		if (sourceLoc == null) {
			return false;
		}
		IImageSymbol image = sourceLoc.getImage();
		ISourcePosition pos = sourceLoc.getSourcePosition();
		int lineNum = pos.getLine();
		ISourceFileName file = pos.getSourceFile();

		// The line has several statements when the neighbouring source location, either next or
		// previous, is in the same file on the same line.
		List<ISourceLocation> nextLoc = sourceLocSearch.findNextSourceLocationsBySourcePosition(image, pos, null);
		List<ISourceLocation> prevLoc = sourceLocSearch.findPreviousSourceLocationsBySourcePosition(image, pos, null);
		if (isSameLineAndFile(lineNum, file, nextLoc)) {
			return true;
		}
		if (isSameLineAndFile(lineNum, file, prevLoc)) {
			return true;
		}
		return false;
	}

	private boolean isSameLineAndFile(int lineNum, ISourceFileName file, List<ISourceLocation> nextLoc) {
		// A null list from the search counts as no match.
		if (nextLoc != null) {
			for (ISourceLocation nLoc : nextLoc) {
				int nLine = nLoc.getSourcePosition().getLine();
				ISourceFileName nFile = nLoc.getSourcePosition().getSourceFile();
				if ((nLine == lineNum) && nFile.equals(file)) {
					return true;
				}
			}
		}
		return false;
	}

	private void printDisas(StringBuilder b, IExecutionContext execContext, IAddress postAddr) throws DebugException {
		CodeObjectSymbolResolver resolver = new CodeObjectSymbolResolver(connection);
		// Disassembles at the stop address with a symbol resolver built on this connection,
		// appending the text to the line builder.
		IDisassemblyDetails disasDetails = connection.getDisassembler().disassemble(execContext, resolver, null, null, 0, postAddr, false, false);
		b.append(disasDetails.getDisassembly());
	}

	protected String getLine(ISourcePosition pos, File f) {
		BufferedReader bufferedReader = null;
		try {
			FileReader fReader = null;
			fReader = new FileReader(f);
			bufferedReader = new BufferedReader(fReader);
			String line;

			line = bufferedReader.readLine();
			int lineCount = pos.getLine();
			for (int i = 1; i < lineCount && line != null; i++) {
				line = bufferedReader.readLine();
			}
			fReader.close();
			return line;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				// A close failure in finally returns null, which replaces a line that was already
				// read successfully.
				return null;
			}
		}
	}

	private String getStatementIndicator(ISourceLocation sourceLoc, String line) throws DebugException {
		ISourceLocationSearch search = connection.getSymbolController().getSourceLocationSearch();
		final ISourcePosition startPosition = sourceLoc.getSourcePosition();
		// The filter accepts only locations on the same line in the same file, so the first result
		// is the next statement on this line.
		List<ISourceLocation> nextPos = search.findNextSourceLocationsBySourcePosition(sourceLoc.getImage(), startPosition, new ISourceLocationFilter() {
			@Override
			public boolean returnLocation(ISourceLocation location) throws DebugException {
				ISourcePosition candidatePos = location.getSourcePosition();
				if (candidatePos.getLine() == startPosition.getLine() &&
						candidatePos.getSourceFile().equals(startPosition.getSourceFile())) {
					return true;
				}
				return false;
			}

		});
		StringBuilder b = new StringBuilder();
		int columnCount = startPosition.getColumn();
		// Pads with column-1 spaces, so a 1-based column of 5 gives four spaces before the first
		// caret.
		for (int i = 1; i < columnCount; i++) {
			b.append(" ");
		}
		int caretCount;
		if (nextPos.size() > 0) {
			// Carets span up to the next statement's column, or otherwise to the end of the line.
			// With column 5 and the next statement at column 12, that is seven carets. A negative
			// difference yields none.
			caretCount = nextPos.get(0).getSourcePosition().getColumn() - columnCount;
		} else {
			caretCount = line.length() - columnCount;
		}
		for (int i = 0; i < caretCount; i++) {
			b.append("^");
		}
		return b.toString();
	}

	protected String getDisassembly(IExecutionContext execContext, IAddress addr) throws DebugException {
		IInstructionDisassembler disassembler = connection.getDisassembler();
		// Same disassembly call as printDisas, but it returns the text so printLineInfo can use it
		// when source text is unavailable.
		return disassembler.disassemble(execContext, new CodeObjectSymbolResolver(connection), null, null, 0, addr, false, false).getDisassembly();
	}

	private void printSourceChanged(IAddress currentAddress) throws DebugException {
		IAddressDescriber describer = connection.getAddressDescriber();
		// Announces where execution now is only when this differs from the previous stop. The
		// comparison depends on whether the best description of the address is a source position,
		// a function or an image.
		IAddressDescription location = describer.getBestAddressDescription(currentAddress);
		IAddress lastAddress = dsInternalState.getLastStoppedLocation();
		IFormattedMessage message = null;
		switch (location.getLocationKind()) {
			case SOURCE: {
				ISourceLocation lastLocation = getLoc(lastAddress);
				ISourcePosition currentPosition = location.getPos();
				// With no previous source location the file is always announced, unless its path
				// has no components. The path is rebuilt from all its components, then passed
				// through the interpreter's source path mapping.
				if (lastLocation == null) {
					ISourceFileName currentFile = currentPosition.getSourceFile();
					if (currentFile.getComponentCount() > 0) {
						String file = currentFile.getReRootedPathName(null, currentFile.getComponentCount()).toString();
						message = Messages.IN_KNOWN_PLACE.format(dsInternalState.getSourcePath(file));
					}
				} else if (lastLocation != null) {
					ISourceFileName lastFile = lastLocation.getSourcePosition().getSourceFile();
					ISourceFileName currentFile = currentPosition.getSourceFile();
					if (!lastFile.equals(currentFile)) {
						String file = currentFile.getReRootedPathName(null, currentFile.getComponentCount()).toString();
						message = Messages.IN_KNOWN_PLACE.format(dsInternalState.getSourcePath(file));
					}
				}
			}
			break;
			case FUNCTION: {
				String funcName = location.getName();
				// A null previous function description leaves lastFuncName null, so the name is
				// announced.
				IAddressDescription loc = describer.getFunc(lastAddress);
				String lastFuncName = null;
				if (loc != null) {
					lastFuncName = loc.getName();
				}
				if (!funcName.equals(lastFuncName)) {
					message = Messages.IN_KNOWN_PLACE_NO_DEBUG.format(funcName);
				}
			}
			break;
			case IMAGE: {
				IAddressDescription lastLocDesc = null;
				IAddressDescription lastLocImage = null;
				if (lastAddress != null) {
					lastLocDesc = describer.getBestAddressDescription(lastAddress);
					lastLocImage = describer.getImageLocation(lastAddress);
				}
				// Announced when there was no previous stop, the previous stop had source, or the
				// image differs. When lastAddress is null the short-circuit avoids reading
				// lastLocDesc.
				if ((lastAddress == null)
						|| (lastLocDesc.getLocationKind() == IAddressDescription.AddressDescriptionKind.SOURCE)
						|| !location.equals(lastLocImage)) {
					File f = new File(location.getName());
					// Only the last path element is shown, so a name like "a/b/c.so" prints as
					// "c.so". An uncertain match is worded as "possibly in".
					String name = f.getName();
					if (location.isUncertain()) {
						message = Messages.POSSIBLY_IN_NO_DEBUG.format(name);
					} else {
						message = Messages.IN_KNOWN_PLACE_NO_DEBUG.format(name);
					}
				}
			}
			break;
			default:
				break;
		}
		if (message != null) {
			log.info(message);
		}
	}

	private void observeTemporaryBreakpointEvent(IExecutionStatus event) {
		if (!event.isStoppedDueToBreakpoint()) {
			return;
		}
		try {
			IAddress stoppedAddress = event.getStopAddress().getAddress();
			if (stoppedAddress == null) {
				return;
			}
			// Only user breakpoints with TEMP_BREAK_PROPERTY set true are collected, and only when
			// one of their underlying addresses equals the stop address. The inner break adds each
			// user breakpoint at most once.
			List<IUserBreakpoint> tempsHit = new ArrayList<IUserBreakpoint>();
			for (IUserBreakpoint ubp : connection.getUserBreakpointControl().listUserBreakpoints()) {
				IProperties ubpProperties = ubp.getUserBreakpointProperties();
				if (ubpProperties.contains(UserBreakpointProperties.TEMP_BREAK_PROPERTY) && ubpProperties.getProperty(UserBreakpointProperties.TEMP_BREAK_PROPERTY)) {
					for (IUserAddressBreakpoint bp : ubp.listUnderlyingBreakpoints()) {
						if (bp.getAddress().equals(stoppedAddress)) {
							tempsHit.add(ubp);
							break;
						}
					}
				}
			}

			IUserBreakpointControl control = connection.getUserBreakpointControl();
			// Deletion happens in a separate loop, after the scan over listUserBreakpoints has
			// finished. Any DebugException stops the remaining deletions and is logged at debug
			// level.
			for (IUserBreakpoint ubp : tempsHit) {
				control.deleteUserBreakpoint(ubp, event.getExecutionContext());
				log.info(Messages.DELETED_TEMP_BREAKPOINT.format(BreakpointHelper.getId(ubp)));
			}
		} catch (DebugException de) {
			log.debug(de);
		}
	}

	protected int getId(IUserBreakpoint ubp) throws PropertyException, DebugException {
		UserBreakpointProperties props = ubp.getUserBreakpointProperties();
		if (props.contains(UserBreakpointProperties.ID_PROPERTY)) {
			return props.getProperty(UserBreakpointProperties.ID_PROPERTY);
		}
		// -1 marks a user breakpoint that has no ID property.
		return -1;
	}

	private void observeStoppedBreakpointEvent(IExecutionStatus event) {
		if (!event.isStoppedDueToBreakpoint()) {
			return;
		}

		for (IBreakpoint bp : event.getStopBreakpoints()) {
			try {
				// Stop breakpoints are handled in order. The first one without a user breakpoint
				// ends the loop, so later ones are never counted.
				if (bp.getBreakpointProperties().hasUserBreakpoint()) {
					IUserBreakpoint ubp = bp.getBreakpointProperties().getUserBreakpoint();
					IProperties props = ubp.getUserBreakpointProperties();
					try {
						AggregateBreakpointStopFilter stopFilter = bp.getBreakpointProperties().getBreakpointStopFilter();
						if (stopFilter != null) {
							// A stop filter that rejects this stop skips counting and event
							// sending for this breakpoint only.
							if (!stopFilter.shouldStop(connection, event.getExecutionContext(), bp)) {
								continue;
							}
						}
						// Initialises a missing count to 0, so the first hit stores 1. The update
						// is a read followed by a write on the user breakpoint's properties.
						if (!props.contains(UserBreakpointProperties.UBP_HIT_COUNT)) {
							props.setProperty(UserBreakpointProperties.UBP_HIT_COUNT, 0);
						}
						int hitCount = props.getProperty(UserBreakpointProperties.UBP_HIT_COUNT);
						props.setProperty(UserBreakpointProperties.UBP_HIT_COUNT, ++hitCount);
						// Listeners get a change notification for the updated hit count, then a
						// hit event naming the context that stopped.
						connection.getEventSource().sendEvent(new UserBreakpointChangedEvent(connection, ubp));
						connection.getEventSource().sendEvent(new BreakpointHitEvent(connection, event.getExecutionContext(), ubp));

					} catch (DebugException de) {
						LogFactory.getLog(ExecutionStateChangedEventObserver.class).error(de);
					}
				} else {
					// Stop at the first breakpoint without a user breakpoint.
					break;
				}
			} catch (DebugException e) {
				// A failure while checking for a user breakpoint skips only this breakpoint.
				continue;
			}
		}
	}

	private void observeRunningEvent(IExecutionStatus event) {
		if (!event.isRunning()) {
			return;
		}
		// Marks the interpreter as running and execution as not finished. This is the only status
		// kind here that changes shared state.
		dsInternalState.setRunning(true);
		dsInternalState.setExecutionFinished(false);
	}

	/**
	 * Powered-down, held-in-reset and paused statuses are only guarded, and nothing is printed or
	 * changed for them.
	 */
	private void observePoweredDownEvent(IExecutionStatus event) {
		if (!event.isPoweredDown()) {
			return;
		}
	}

	private void observeHeldInResetEvent(IExecutionStatus event) {
		if (!event.isHeldInReset()) {
			return;
		}
	}

	private void observePausedEvent(IExecutionStatus event) {
		if (!event.isPaused()) {
			return;
		}
	}

	/**
	 * Message whose English and localised values are both the given text, with code 0, the
	 * interpreter layer, and no underlying IMessage.
	 */
	private static class NonLocalisableString extends AbstractFormattedMessage {
		private final String s;


		public NonLocalisableString(String s) {
			this.s = s;
		}

		@Override
		public int getCode() {
			return 0;
		}

		@Override
		public String getEnglishValue() {
			return s;
		}

		@Override
		public ILayer getLayer() {
			return DSInterpreterLayer.getInstance();
		}

		@Override
		public String getLocalisedValue() {
			return s;
		}

		@Override
		public IMessage getMessage() {
			return null;
		}

		@Override
		public IFormattedMessage setAddLineSeparator(boolean addLineSeparator) {
			// Returns a new instance carrying the flag and leaves this one unchanged.
			NonLocalisableString msg = new NonLocalisableString(s);
			msg.addLineSeparator = addLineSeparator;

			return msg;
		}
	}
}
