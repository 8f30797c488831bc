package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.engine.symbols.namelookup.SymbolVisitor;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.image.ImageLoadedEvent;
import com.belbelio.debug.core.interfaces.image.ImageUnloadedEvent;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This filter deals with "catch" statements in the target code.
 * 
 * When a catch statement is encountered during steping, the debugger needs to prevent the target from
 * stepping into the implementation of the __cxa_begin_catch function.   This is done on a per-execution-context basis.
 */
public class CatchFilter extends AbstractFilter implements IEventObserver<IEvent> {
	private static final String BEGIN_CATCH = "__cxa_begin_catch";
	private IAddress catchAddress=null;
	/**
	 * Holds at most one catch breakpoint per context. Entries are dropped on any image load or
	 * unload, together with the cached address.
	 */
	private Map<IExecutionContext,IBreakpoint> catchBreakpoints=new HashMap<IExecutionContext, IBreakpoint>();


	public CatchFilter(ConnectionRunControl runControl) {
		super(runControl);
	}
	
	@Override
	public ExecutionStatusFilterResult filterStatus(IExecutionStatus status) throws DebugException {
		boolean suppress = false;
		if(catchAddress!=null) {
			if(status.isStoppedDueToBreakpoint()){
				IBreakpoint cBreakpoint=null;
				IExecutionContext execContext=status.getExecutionContext();
				for(IBreakpoint breakpoint : status.getStopBreakpoints()){
					// Null when this context has no catch breakpoint recorded, so no stop
					// breakpoint can match.
					IBreakpoint catchBreakpoint=catchBreakpoints.get(status.getExecutionContext());
					if(breakpoint.equals(catchBreakpoint)) {
						cBreakpoint=breakpoint;
					}
				}
				if(cBreakpoint!=null){
					
					status.getStopBreakpoints().remove(cBreakpoint);//Filter out the catch Breakpoint
					
					// The stop is hidden only when the catch breakpoint was its sole cause. If a
					// user breakpoint was hit at the same time, the stop is reported without the
					// catch breakpoint.
					if(status.getStopBreakpoints().size()==0) {
						//If only hit by the catch breakpoint then do a step out
						//step out and continue as if nothing has happened
						state.pushInstructionAction(execContext,InstructionAction.STEP_OUT);
						//as we're doing a step out we need to decrement the numberOfSourceOperations by 1
						sourceState.setNumberOfSourceOperations(execContext, sourceState.getNumberOfSourceOperations(execContext)-1);
						//suppress the event since as far as the user is concerned the catch breakpoint was not hit
						suppress = true;
					}
				}
				
			}
		}
		return new ExecutionStatusFilterResult(status, suppress);
	}

	/**
	 * This is called for the ImageLoadedEvent and ImageUnloadedEvent, and the catchAddress is reset to null.
	 * This is to re obtain the catchAddress when and only when needed, 
	 * instead of computing it whenever a required symbol table is changed
	 */
	@Override
	public void observeEvent(IEvent event) {
		// Load and unload are handled the same way: the address is found again lazily by the next
		// setCatchBreakpoint call, not on every symbol change.
		if (event instanceof ImageLoadedEvent) {
			catchAddress = null;
			cleanup();
		} else if (event instanceof ImageUnloadedEvent) {
			catchAddress = null;
			cleanup();
		}
	}
	/**
	 * This function discovers the address of the catch statement.  The address is then set as a temporary breakpoint to
	 * prevent the target from stepping in to this function whilst stepping other code.  
	 */
	private IAddress computeCatchAddress(IExecutionContext execContext) throws PropertyException, DebugException {
		final List<ISymbol> symbols = new ArrayList<ISymbol>();
		SymbolVisitor visitor = new SymbolVisitor() {
			@Override
			public void visit(ISymbol symbol) throws DebugException {
				// walk root -> images -> image symbols, collecting the begin-catch procedure
				switch (symbol.getKind()) {
				case SymbolKinds.IMAGE_SYMBOLS: {
					symbols.addAll(symbol.findChildSymbols(SymbolFilterFactory.getFilter(BEGIN_CATCH, SymbolKinds.CODE_OBJECT)));
					break;
				}
				case SymbolKinds.IMAGE: {
					for (ISymbol child : symbol.findChildSymbols(SymbolFilterFactory.IMAGE_SYMBOLS_FILTER))
						visit(child);
					break;
				}
				case SymbolKinds.ROOT: {
					for (ISymbol child : symbol.findChildSymbols(SymbolFilterFactory.IMAGE_FILTER))
						visit(child);
					break;
				}
				default:
					break;
				}
			}
		};
		visitor.visit(connection.getSymbolContext(execContext).getSymbolTable().getRootSymbol());
		// No match, or more than one match, gives null. No catch breakpoint is then set, and the
		// lookup is retried on the next call.
		if (symbols.size() == 1) {
			return symbols.get(0).getProperties().getBaseAddress();

		} else {
			return null;
		}

	}
	/**
	 * Sets the catch breakpoints on the current execution context.
	 */
	public void setCatchBreakpoint(IExecutionContext execContext) throws BreakpointException, DebugException {
		// The old entry is dropped first, so a context with no source operations pending, or with
		// no resolvable address, ends up with no catch breakpoint recorded.
		catchBreakpoints.remove(execContext);
		// Need to check that we don't step off into a catch function
		if (sourceState.getNumberOfSourceOperations(execContext) != 0) {
			if (catchAddress == null) {
				catchAddress = computeCatchAddress(execContext);
			}
			if (catchAddress != null) {
				// Assumes the resumer is a Resumer; any other type throws ClassCastException.
				catchBreakpoints.put(execContext,((Resumer)runControl.getResumer()).createExecContextSpecificTemporaryBreakpoint(execContext,catchAddress,null));
			}
		}
	}
	/**
	 * Resets all assumptions about set catch breakpoints 
	 */
	public void cleanup(){
		// Only the map is cleared here; the cached address is left as it is.
		catchBreakpoints.clear();
	}
	
}
