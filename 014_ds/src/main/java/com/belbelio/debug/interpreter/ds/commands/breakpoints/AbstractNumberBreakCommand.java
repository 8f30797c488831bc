/*
 * Base for commands that act on breakpoints named by number or on every user-modifiable
 * breakpoint. validate picks the mode: with no parameters, or a first parameter that is a prefix
 * of "breakpoints", it works on all breakpoints; otherwise it keeps each parameter as text.
 * execute turns each text into a BreakNumber, looks up its breakpoint, checks any sub-breakpoint
 * number, sorts the pairs by number and hands each to the subclass's bpAction. A
 * BreakpointException on one breakpoint is recorded as an error and the rest still run. In
 * numbered mode a success message is added per breakpoint; in all mode one message is added at the
 * end.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;
import com.belbelio.util.TupleSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 *  Abstract Number Break Command, implements many of the routine
 *  operation on single or multiple breakpoints by number or all breakpoints.
 *  
 */
public abstract class AbstractNumberBreakCommand extends AbstractDSCommand {
	/**
	 * Any prefix of this word selects all breakpoints, e.g. b or break; an empty first parameter
	 * is a prefix too.
	 */
	public static final String ALL_BREAKPOINTS = "breakpoints"; //$NON-NLS-1$
	
	// Either all breakpoints or specific breakpoints listed by number.
	protected boolean allBps;
	
	/**
	 * Only set in numbered mode and left null when all breakpoints are selected.
	 */
	private List<String> unparsedBpNumbers;
	
	/**
	 * Constructor
	 * @param pe parsed command
	 * @param handle command handle
	 */
	public AbstractNumberBreakCommand(ParsedCommand pe, ICommandHandle handle) { 	
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DSException {
		try {
			// Pairs are gathered in a TupleSet and later copied into a list so they can be sorted.
			TupleSet<BreakNumber,IUserBreakpoint> bpInfos = new TupleSet<BreakNumber,IUserBreakpoint>();			
			if (allBps) {
				// collect all breakpoints
				for (IUserBreakpoint ubp : connection.getUserBreakpointControl().listUserBreakpoints()) {
					// only breakpoints the user may modify are included
					if (ubp.isUserModifiable()) {
						// -1 as the underlying number marks an entry for the whole user
						// breakpoint.
						bpInfos.add(new BreakNumber(BreakpointHelper.getId(ubp), -1), ubp);
					}
				}
			} else {
				List<BreakNumber> bpNumbers = new ArrayList<BreakNumber>();
				for (String expr : unparsedBpNumbers) {
					// Every parameter is turned into a BreakNumber before any lookup, so one that
					// fails to parse stops the command before any action is taken.
					bpNumbers.add(new BreakNumber(connection, execContext, expr, allowSubBreakpoints()));
				}
				
				for (BreakNumber breakNum : bpNumbers) {
					IUserBreakpoint bp = BreakpointHelper.getUserBreakpoint(connection, breakNum.userBpNum);	

					if (bp == null) {
						// An unknown user number fails the whole command, not just this entry.
						throw new DSException(Messages.NO_SUCH_BREAKPOINT.format(breakNum.userBpNum));
					} 
					int underLyingSize = bp.listUnderlyingBreakpoints().size();
					
					// Only an upper bound is checked, e.g. with 3 underlying breakpoints 2.3 is
					// accepted and 2.4 fails with the message for 2.4.
					if (breakNum.underlyingBpNum > underLyingSize) {
						throw new DSException(Messages.NO_SUCH_BREAKPOINT.format(breakNum.userBpNum + "." + breakNum.underlyingBpNum)); //$NON-NLS-1$
					} else {
						bpInfos.add(breakNum, bp);
					}
				}				
			}
			TupleList<BreakNumber,IUserBreakpoint> sortedBpInfos = new TupleList<BreakNumber,IUserBreakpoint>();
			sortedBpInfos.addAll(bpInfos);
			// Sorting by BreakNumber makes actions and messages follow number order, whatever the
			// order typed.
			Collections.sort(sortedBpInfos, new Comparator<Tuple<BreakNumber,IUserBreakpoint>>() { 
				@Override
				public int compare(Tuple<BreakNumber,IUserBreakpoint> o1, Tuple<BreakNumber,IUserBreakpoint> o2) {
					return o1.ta.compareTo(o2.ta);
				}
				});
						
			for (Tuple<BreakNumber,IUserBreakpoint> bpInfo : sortedBpInfos) {
				try {

					bpAction(connection, execContext, state, bpInfo);
					if (!allBps) {
						getCommandResult().addInfo(getSuccessActionMessage(bpInfo.ta, bpInfo.tb));
					}
				} catch (BreakpointException be) {
					// A failure on one breakpoint is recorded and the loop moves on to the next.
					getCommandResult().addError(be);
				}
			}
			if (allBps) {
				getCommandResult().addInfo(getSuccessAllActionMessage());
			}
		} catch (DSException ge) {
			// A DSException is rethrown unchanged so its message is kept; any other DebugException
			// is wrapped in FAILED_TO_MODIFY_BREAKPOINT.
			throw ge;
		} catch (DebugException de) {
			throw new DSException(Messages.FAILED_TO_MODIFY_BREAKPOINT, de);
		}
		
		return getCommandResult();
		
	}
	
	
	/**
	 * Condition keys that mark a data-address breakpoint for isWatchpoint.
	 */
	private static final PropertyKey<?>[] watchConds = new PropertyKey<?>[] {
		BreakpointConditions.DATA_ACCESS_ADDRESS, BreakpointConditions.DATA_READ_ADDRESS, 
		BreakpointConditions.DATA_WRITE_ADDRESS };
	
	/**
	 * @param ubp user breakpoint
	 * @return true if any underlying breakpoint has a data address condition
	 * @throws DebugException 
	 */
	protected boolean isWatchpoint(IUserBreakpoint ubp) throws DebugException {
		// Returns true at the first underlying breakpoint with a selected condition whose key is
		// one of the data-address keys; a breakpoint with no underlying breakpoints gives false.
		for (IUserAddressBreakpoint uab : ubp.listUnderlyingBreakpoints()) {
			IBreakpoint bp = uab.getInternalBreakpoint();
			for (PropertyKey<?> pk : watchConds) {
				for(IBreakpointCondition<?> cond : bp.listSelectedConditions()) {
					if (cond.getKey().equals(pk)) {
						return true;
					}					
				}
			}
		}
		return false;
	}	
	
	/**
	 * Get final success message
	 * @return
	 */
	protected abstract IFormattedMessage getSuccessAllActionMessage();
	
	/**
	 * Get success message for each breakpoint
	 * @return
	 */
	protected abstract IFormattedMessage getSuccessActionMessage(BreakNumber breakNum, IUserBreakpoint bp)
	throws DebugException;
	
	/**
	 * Perform the command's action on one breakpoint
	 * @param context 
	 * @param execContext
	 * @param state
	 * @param bpInfo breakpoint number and breakpoint
	 */

	protected abstract void bpAction(IConnection context, IExecutionContext execContext, DSInternalState state, Tuple<BreakNumber, IUserBreakpoint> bpInfo) throws DSException, DebugException;
	
	
	@Override
	public void validate(IConnection connection) throws DSException {
		List<Parameter> params = getParameters();
		if (params.size() != 0 && !ALL_BREAKPOINTS.startsWith(params.get(0).getValue())) {
			unparsedBpNumbers = new ArrayList<String>();
			for (int i=0; i<params.size(); i++) {
				// Every parameter, including the first, is kept in its quoted form for BreakNumber
				// to parse in execute.
				unparsedBpNumbers.add(params.get(i).getQuotedValue());
			}
		} else {
			allBps = true;
		}
	}
	
	/**
	 * Whether sub breakpoint numbers are allowed
	 * @return
	 */
	protected boolean allowSubBreakpoints() {
		// Passed to BreakNumber for each numbered parameter; subclasses return false to refuse
		// forms such as 2.1.
		return true;
	}
	
	/**
	 * Get sorted underlying breakpoints
	 * @param ubp
	 * @return sorted list of underlying breakpoints
	 */
	protected List<IUserAddressBreakpoint> getSortedUnderlyingBreakpoints(IUserBreakpoint ubp) {
		// Sorts a copy, so the breakpoint's own list keeps its order.
		List<IUserAddressBreakpoint> bps = new ArrayList<IUserAddressBreakpoint>(ubp.listUnderlyingBreakpoints());
		Collections.sort(bps, BreakpointSorter.BREAKPOINT_SORTER);		
		return bps;
	}
	
	
}
