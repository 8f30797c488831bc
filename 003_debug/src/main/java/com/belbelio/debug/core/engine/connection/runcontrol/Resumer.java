package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.breakpoints.TemporaryBreakpointProperties;
import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.StopFilterPriorities;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.AboutToRunEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.execution.IResumer;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDecoder;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDetails;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IRunControlSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This retrieves the previous run control operation from the run control state and prepares it
 * for resumption.
 */
public class Resumer implements IResumer {
  private final IConnectionPrivateImplementation connection;
  private final ConnectionRunControlState state;
  private final SourceState sourceState;
  /**
   * This is optional. When it is null, no catch breakpoint is set for a step over or source step.
   */
  private CatchFilter catchFilter;

  private static final HighLevelStepCriteria OBSERVATION_CRITERIA = new HighLevelStepCriteria() {
    @Override
    public boolean hasStepped(IExecutionContext execContext, ISourceLocation startLocation, ISourceLocation currentLocation) throws DebugException {
      // The start location is ignored. A step is complete at any location marked as a break
      // position.
      return currentLocation.getBreakPosition();
    }
  };
  
  // =================================================================================
  
  /**
   * Create a new {@link Resumer} instance for the specified target connection.
   *
   * @param connection  connection to resume execution.
   * @param state The connection run control state.
   * @param sourceState The connection source state.
   */
  public Resumer(IConnectionPrivateImplementation connection, ConnectionRunControlState state, SourceState sourceState) {
    this.connection = connection;
    this.state = state;
    this.sourceState = sourceState;
  }
  
  // ---------------------------------------------------------------------------------
  // IResumer
  
  @Override
  public boolean shouldResume(IExecutionContext execContext) throws DebugException {
    return state.hasPendingInstructionActions(execContext);
  }

  @Override
  public void setupResumeOperation(IExecutionContext execContext) throws DebugException {

    // If actions are already queued, nothing is added, so the pending action is run first and no
    // second RUN is stacked.
    if (state.hasPendingInstructionActions(execContext))
      return;
    
    InstructionAction op = state.getOperationAction(execContext);
    boolean isSourceStepping = (sourceState.getNumberOfSourceOperations(execContext) > 0);
    // A step only gets a RUN queued behind it when it is part of a source operation.
    if (op == InstructionAction.STEP || op == InstructionAction.STEP_BACK) {
      // an instruction step that is not part of a source step gets no run action
      if (!isSourceStepping) {
        return;
      }
    }

    state.pushInstructionAction(execContext, InstructionAction.RUN);
  }

  @Override
  public void resumeOperation(IExecutionContext execContext) throws DebugException {

    connection.checkOperationCancelled();

    // Each call consumes one queued action. The switch has no default, and a null action throws
    // NullPointerException.
    InstructionAction action = state.popInstructionAction(execContext);
    switch (action) {
      case RUN:
        runOffAddress(execContext);
        break;
      case RUN_BACK:
        runBackOffAddress(execContext);
        break;
      case STEP:
        stepOperation(execContext);
        break;
      case STEP_OVER: {
        // sourceDecode can report a branch into an inlined function as a call, so such a branch is
        // stepped over too.
        IInstructionDecoder instructionDecoder = connection.getTargetAbstraction().getInstructionDecoder();
        if (instructionDecoder != null) {
          IAddress address = connection.getExecutionState().getExecutionAddress(execContext);
          IInstructionDetails instructionDetails = sourceDecode(execContext, address, instructionDecoder);
          if ((instructionDetails.getBranchType() == IInstructionDetails.BranchType.CALL)) {
            // it is a call... step over it.
            performStepOver(execContext, address, instructionDetails);
            break;
          }
        }
        // With no decoder, or with an instruction that is not a call, this is a normal step.
        stepOperation(execContext);
        break;
      }
      case STEP_OUT: {
        IStackWalker stackWalker = connection.getStackContext().getStackWalker();
        IStackFrame topStackFrame = stackWalker.getTopStackFrame(execContext);

        IStackFrame callerStackFrame = stackWalker.nextStackFrame(topStackFrame);
        // With no caller frame there is nowhere to return to. The context is set back to STOPPED
        // before throwing so it is not left marked as about to run.
        if (callerStackFrame == null) {
          connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.STOPPED);
          throw new ExecutionException(Messages.CANNOT_STEP_OUT);
        }
            
        IAddress returnAddress = callerStackFrame.getProgramAddress();
        // The instruction set is taken at the return address, because the caller may use a
        // different one.
        IInstructionSet instSet = connection.getTargetAbstraction().determineInstructionSet(execContext, returnAddress, false);
        IBreakpoint temporaryBreakpoint = createExecContextSpecificTemporaryBreakpoint(execContext, returnAddress, instSet);
        // The filter is given the caller frame found above.
        temporaryBreakpoint.getBreakpointProperties().getBreakpointStopFilter().add(new StepoutStopFilter(callerStackFrame),  StopFilterPriorities.APPLICATION_CONTEXT);
        
        // Running off the current address also steps off any breakpoint there before the temporary
        // breakpoint is reached.
        runOffAddress(execContext);
        break;
      }
      case STEP_BACK: {
        stepBackOperation(execContext);
        break;
      }
    }
  }
  
  /**
   * Run off a breakpoint.  This will disable all breakpoints at the current address before running.
   *
   * @param execContext Execution context model.
   * @throws DebugException Thrown if resumption of the execution context fails.
   * @throws RegisterException Thrown if unable to read the address bearing register.
   * @throws BreakpointException Thrown if unable to disable a breakpoint.
   */
  private void runOffAddress(IExecutionContext execContext) throws DebugException, RegisterException, BreakpointException {
    
    connection.checkOperationCancelled();
    
    // Cached memory is dropped before the target runs, because its contents may change.
    refreshMemoryMap();
    
    try {
      // ABOUT_TO_RUN is only announced for a context that is stopped or suspended. A running
      // context gets no second event.
      if (!connection.isRunning(execContext) || connection.isSuspended(execContext)) {
        connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.ABOUT_TO_RUN);
        connection.getEventSource().sendEvent(new AboutToRunEvent(connection, execContext));

        // let the event manager know it needs to block while
        // 'about to run' itself gets dispatched. At that point what happens
        // to the event is up to the resumer...
        connection.getEventManager().join();
      }

      // A non-empty result means some active context sits on an enabled breakpoint. Those contexts
      // step one instruction with the breakpoints off, and the queued RUN then does the real run.
      Set<IExecutionContext> stepContexts = disableBreakpointsAtCurrentAddress(execContext);
      if (!stepContexts.isEmpty()) {
        // add all temporary breakpoints to the disabled list:
        for (IBreakpoint tempBp : connection.getBreakpointControl().listBreakpoints()) {
          if (tempBp.getBreakpointProperties().contains(TemporaryBreakpointProperties.IS_TEMPORARY)) {
            state.addDisabledBreakpoint(tempBp);
          }
        }
          
        // RUN is queued before the step starts, so it is waiting when the step completes.
        state.pushInstructionAction(execContext, InstructionAction.RUN);
        try {
          // Every context found on a breakpoint is stepped, not only execContext.
          connection.getTargetConnection().getStepControl().step(new ArrayList<>(stepContexts), 1);
        } catch (DebugException ex) {
          throw new DebugException(Messages.UNABLE_TO_INSTRUCTION_STEP_OFF_BREAKPOINT, ex);
        }
      } else {
        connection.getTargetConnection().getRunControl().run(execContext);
      }
    } catch (DebugException ex) {
      // Every DebugException raised above leaves the context STOPPED before it is rethrown,
      // including the wrapped step failure.
      connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.STOPPED);
      throw ex;
    }

  }
  
  /**
   * Resumes running backwards off a breakpoint. This will disable all breakpoints at
   * the current address before running reverse.
   *
   * @param execContext Execution context model.
   * @throws DebugException Thrown if resumption of the execution context fails.
   * @throws RegisterException Thrown if unable to read the address bearing register.
   * @throws BreakpointException Thrown if unable to disable a breakpoint.
   */
  private void runBackOffAddress(IExecutionContext execContext) throws DebugException, RegisterException, BreakpointException {
    connection.checkOperationCancelled();
    
    refreshMemoryMap();
    
    try {
      if (!connection.isRunning(execContext) || connection.isSuspended(execContext)) {
        connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.ABOUT_TO_RUN);
        connection.getEventSource().sendEvent(new AboutToRunEvent(connection, execContext));

        // let the event manager know it needs to block while
        // 'about to run' itself gets dispatched. At that point what happens
        // to the event is up to the resumer...
        connection.getEventManager().join();
      }

      Set<IExecutionContext> stepContexts = disableBreakpointsAtCurrentAddress(execContext);
      if (!stepContexts.isEmpty()) {
        // add all temporary breakpoints to the disabled list:
        for (IBreakpoint tempBp : connection.getBreakpointControl().listBreakpoints()) {
          if (tempBp.getBreakpointProperties().contains(TemporaryBreakpointProperties.IS_TEMPORARY)) {
            state.addDisabledBreakpoint(tempBp);
          }
        }
        
        // The reverse path queues RUN_BACK so the run after the step also goes backwards. A
        // reverse step failure is rethrown as it is, without a wrapping message.
        state.pushInstructionAction(execContext, InstructionAction.RUN_BACK);
        connection.getTargetConnection().getReverseStepControl().reverseStep(new ArrayList<>(stepContexts), 1);
      } else {
        connection.getTargetConnection().getReverseRunControl().reverseRun(execContext);
      }
    } catch (DebugException ex) {
      connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.STOPPED);
      throw ex;
    }
  }
  
  /**
   * Set a temporary breakpoint at the stepOverTo address and run off the current address.
   *
   * @param execContext execution context
   * @param address step over address
   * @param instructionDetails instruction details associated with the step over address
   * @throws DebugException if no step over location was found or the step over failed
   */
  private void performStepOver(IExecutionContext execContext, IAddress address, IInstructionDetails instructionDetails) throws DebugException {
    IAddress stepOverTo = getStepOverTo(address, instructionDetails);
    if (stepOverTo != null) {
      // stepping over
      try {
        // A null instruction set is passed, so the breakpoint's instruction set is left to the
        // breakpoint control.
        createExecContextSpecificTemporaryBreakpoint(execContext, stepOverTo, null);
        if (getCatchFilter() != null) {
          getCatchFilter().setCatchBreakpoint(execContext);
        }
        runOffAddress(execContext);
      } catch (DebugException de) {
        throw new DebugException(Messages.FAILED_TO_STEP_OVER.format(address), de);
      }
    } else {
      // No step over address was found, either because the next instruction lies in another
      // function or because the inline range is empty.
      throw new DebugException(Messages.CANNOT_STEP_OVER.format(address));
    }
  }
  
  /**
   * Perform a step. A source level step over sets temporary breakpoints at the addresses where
   * the step criteria are met and runs to them; otherwise a single instruction step is done.
   */
  private void stepOperation(IExecutionContext execContext) throws RegisterException, BreakpointException, DebugException {
    refreshMemoryMap();

    IAddress execAddress = connection.getExecutionState().getExecutionAddress(execContext);
    // Source level breakpoints are only used for a source step over that has a recorded start
    // location. Every other case steps one instruction.
    if (state.getSourceLocation(execContext) != null &&
        sourceState.getNumberOfSourceOperations(execContext) > 0 &&
        sourceState.getSourceStepOption(execContext) == IRunControl.StepOption.STEP_OVER) {

      IInstructionDecoder instructionDecoder = connection.getTargetAbstraction().getInstructionDecoder();
      if (instructionDecoder != null) {
        IRunControlSupport runControlSupport = connection.getTargetAbstraction().getRunControlSupport();
        if (runControlSupport != null) {
          IInstructionDetails decodePC = instructionDecoder.decode(execContext, execAddress);
          switch(decodePC.getBranchType()) {
            case CALL: {
              IAddress instDest = decodePC.getDestinationAddress();
              if (instDest != null) {
                IAddress runControlTarget = runControlSupport.getHighLevelStepPolicyDecisionAddress(execContext, instDest);
                if (runControlTarget != null) {
                  // The run starts from the return address of the call, for example 0x8004 for a
                  // 4-byte call at 0x8000.
                  runControlSupport.runToSource(execContext, execAddress.addOffset(decodePC.getSize()), runControlTarget);
                  return;
                }
                // also check if there is source for the destination
                try {
                  ISourceLocation destLoc = runControlSupport.findSourceAssociatedWithAddress(execContext, instDest);
                  // The callee has source, so the call is handled by the destination search below
                  // and not stepped over here.
                  if (destLoc != null)
                    break;
                  // if we are stepping into a non-symbolised routine - just use regular step over
                  performStepOver(execContext, execAddress, decodePC);
                  return;
                } catch (DebugException e) {
                  // fall back to source stepping below
                }
              }
            }
            break;
          }

          // do source stepping a different way
          IAddress currentInstAddr = execAddress;
          TupleSet<IAddress, IInstructionSet> dests = new TupleSet<>();
          Set<IAddress> visited = new HashSet<>();
          HighLevelStepCriteria criteria;
          // Observation stepping ignores the start location and stops at the first line marked as
          // a break position.
          if (sourceState.getStepUntilObservationPoint(execContext)) {
            criteria = OBSERVATION_CRITERIA;
          } else {
            criteria = sourceState.getSourceStepCriteria(execContext);
          }
          // If the destination search fails, no breakpoint run is attempted. Control falls through
          // to the plain instruction step.
          try {
            IInstructionSet currentInstSet = connection.getTargetAbstraction().getCurrentInstructionSet(execContext);
            
            // With no criteria, dests stays empty and the plain instruction step is used.
            if (criteria != null) {
              computeDests(execContext, currentInstAddr, currentInstSet, dests, visited, criteria);
              
              if (getCatchFilter() != null) {
                getCatchFilter().setCatchBreakpoint(execContext);
              }
            }
            
            // Breakpoints are only used if at least one destination exists and none is the
            // starting PC in the current instruction set. Otherwise control falls through to the
            // single instruction step below.
            if (dests.size() > 0 && !dests.contains(Tuple.getInstance(currentInstAddr, currentInstSet))) {
              for (Tuple<IAddress, IInstructionSet> dest : dests) {
                createExecContextSpecificTemporaryBreakpoint(execContext, dest.ta, dest.tb);
              }
              runOffAddress(execContext);
              return;
            }
          } catch (DebugException ex) {
            // An error occurred calculating the breakpoint destinations - can occur if the current PC or an
            // instruction destination is not mapped. Continue to use regular low level stepping in these cases.
          }
        }
      }
    }
    
    try {
      // remove the breakpoints at this address, so the target can actually step off it
      disableBreakpointsAtCurrentAddressOnly(execContext);

      if (!connection.isRunning(execContext) || connection.isSuspended(execContext)) {
        connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.ABOUT_TO_RUN);
        connection.getEventSource().sendEvent(new AboutToRunEvent(connection, execContext));

        // let the event manager know it needs to block while
        // 'about to run' itself gets dispatched. At that point what happens
        // to the event is up to the resumer...
        connection.getEventManager().join();
      }

      // Only this context is stepped, unlike runOffAddress, which steps every context found on a
      // breakpoint.
      connection.getTargetConnection().getStepControl().step(Collections.singletonList(execContext), 1);
      
    } catch (DebugException de) {
      throw new DebugException(Messages.FAILED_TO_STEP.format(execAddress), de);
    }
  }
  
  /**
   * @see #stepOperation(IExecutionContext)
   */
  private void stepBackOperation(IExecutionContext execContext) throws RegisterException, BreakpointException, DebugException {
    
    refreshMemoryMap();
    
    IAddress execAddress = connection.getExecutionState().getExecutionAddress(execContext);
    
    try {
      // remove the breakpoints at this address, so the target can actually step off it
      disableBreakpointsAtCurrentAddressOnly(execContext);

      if (!connection.isRunning(execContext) || connection.isSuspended(execContext)) {
        connection.getExecutionStateController().setExecutionState(execContext, RunControlExecutionState.ABOUT_TO_RUN);
        connection.getEventSource().sendEvent(new AboutToRunEvent(connection, execContext));

        // let the event manager know it needs to block while
        // 'about to run' itself gets dispatched. At that point what happens
        // to the event is up to the resumer...
        connection.getEventManager().join();
      }

      connection.getTargetConnection().getReverseStepControl().reverseStep(Collections.singletonList(execContext), 1);
        
    } catch (DebugException de) {
      throw new DebugException(Messages.FAILED_TO_STEP.format(execAddress), de);
    }
  }
  
  /**
   * decode at a specific address and handle possible inline calls
   */
  private IInstructionDetails sourceDecode(IExecutionContext execContext, IAddress addr, IInstructionDecoder decoder) throws DebugException {
    IInstructionDetails instDecode = decoder.decode(execContext, addr);
    // A real call is returned unchanged. Only other branches are checked for an inlined callee.
    switch(instDecode.getBranchType()) {
      case CALL: {
        return instDecode;
      }
    }

    IAddress dest = instDecode.getDestinationAddress();
    // An instruction with no known destination cannot enter an inline function.
    if (dest == null) {
      return instDecode;
    }

    // see if the destination is an inlined function within the function that contains addr
    ISymbolTable symtab = connection.getSymbolController().getSymbolTable();
    IAddressRangeScopeSymbol mostLocalScopeSymbol = symtab.getMostLocalScopeSymbol(addr, SymbolFilterFactory.FUNCTION_AND_INLINE_FILTER);
    // A destination with no matching scope is left as the plain decoded branch.
    IAddressRangeScopeSymbol destScopeSymbol = symtab.getMostLocalScopeSymbol(dest, SymbolFilterFactory.getFilter(SymbolKinds.INLINED_FUNCTION));
    if (destScopeSymbol != null) {
      // The scopes are compared with ==, so a match needs both lookups to return the same symbol
      // instance.
      if (((IScopeSymbol)destScopeSymbol).findParentSymbol(SymbolFilterFactory.FUNCTION_AND_INLINE_FILTER) == mostLocalScopeSymbol) {
        // the destination lies within the function containing addr
        if (canStepOverInlineFunction(((IScopeSymbol)destScopeSymbol).asFunctionSymbol())) {
          // it is an inline function of the containing function: treat the branch as a call
          return new InlineFuncCallDetails(instDecode);
        }
      }
    }
    
    return instDecode;
  }
  
  /**
   * Follow the instructions from the given address and collect the addresses at which the
   * given high level stepping criteria tell us we have reached a good stopping location.
   */
  private void computeDests(IExecutionContext execContext, IAddress currentInstAddr, IInstructionSet currentInstructionSet, TupleSet<IAddress, IInstructionSet> dests, Set<IAddress> visited, HighLevelStepCriteria criteria) throws DebugException {
    ISourceLocation loc;
    IInstructionDecoder decoder = connection.getTargetAbstraction().getInstructionDecoder();
    while (true) {
      // visited is shared by all recursive calls, so each address is examined once per search.
      // This ends loops in the code and stops a branch being followed twice.
      if (visited.contains(currentInstAddr)) {
        return;
      }
      // prevent massive recursion:
      visited.add(currentInstAddr);
      loc = getSourceLocation(currentInstAddr);
      // The walk ends at the first address with no source, or where the criteria say the step is
      // complete. Either way that address becomes a destination at the end of the method.
      if (loc == null || (loc != null && criteria.hasStepped(execContext, state.getSourceLocation(execContext), loc))) {
        break;
      }
      IInstructionDetails decode = sourceDecode(execContext, currentInstAddr, decoder);
      IAddress dest = decode.getDestinationAddress();
      IInstructionSet destInstructionSet = decode.getDestinationInstructionSet();
      if (dest != null && destInstructionSet == null) {
        destInstructionSet =  connection.getTargetAbstraction().determineInstructionSet(execContext, dest, false);
      }
      if ( dest != null && destInstructionSet != null ) {
        if (decode.getBranchType() == IInstructionDetails.BranchType.CALL) {
          //destination is a call
          switch(shouldStepOverCall(execContext, dest)) {
            case STOP: {
              // we should stop here
              dests.add(currentInstAddr, currentInstructionSet);
              return;
            }
            case STEP_OVER: {
              // Without a return address in the same function, the call cannot be stepped over, so
              // execution stops at the call instead.
              IAddress stepOverAddr = getStepOverTo(currentInstAddr, decode);
              if (stepOverAddr == null) {
                // we cannot step over this, so just stop here
                dests.add(currentInstAddr, currentInstructionSet);
                return;
              }
              // skip over the call
              currentInstAddr = stepOverAddr;
              continue;
            }
            case STEP_IN: {
              // step into
              currentInstAddr = dest;
              currentInstructionSet = destInstructionSet;
              continue;
            }
          }
        }
        
        // A conditional branch can go either way. Its target is searched by recursion, and the
        // walk then goes on at the fall-through address, which is the current address plus the
        // instruction size.
        if (decode.isConditional()) {
          switch(decode.getBranchType()) {
            case CALL:
            case JUMP:
              computeDests(execContext, dest, destInstructionSet, dests, visited, criteria);
              break;
          }      
          currentInstAddr = currentInstAddr.addOffset(decode.getSize());
        } else {
          // unconditional branch - skip the code in the line
          currentInstAddr = dest;
          currentInstructionSet = destInstructionSet;
        }
      } else {
        // rest is terminal
        dests.add(currentInstAddr, currentInstructionSet);
        if (decode.isConditional()) {
          switch(decode.getBranchType()) {
            case CALL:
            case JUMP:
              IAddress nextAddr = currentInstAddr.addOffset(decode.getSize());
              computeDests(execContext, nextAddr, currentInstructionSet, dests, visited, criteria);
              break;
          }      
        }
        return;
      }
    }
    dests.add(currentInstAddr, currentInstructionSet);
  }
  
  private static enum StepAction {
    STOP, STEP_OVER, STEP_IN
  }
  
  /**
   * Should we step over a call, or not?
   *
   * @param callDestAddress call destination address
   * @return STEP_OVER if the current operation is a step over, otherwise STOP
   * @throws DebugException thrown if unable to get the operation action
   */
  private StepAction shouldStepOverCall(IExecutionContext execContext, IAddress callDestAddress) throws DebugException {
    // Only STEP_OVER or STOP is returned. The call destination plays no part.
    if (state.getOperationAction(execContext) == InstructionAction.STEP_OVER) {
      return StepAction.STEP_OVER;
    }
    return StepAction.STOP;
  }
  
  /**
   * Given the step over information in the InstructionDetails,
   * determine the address we would expect to step over to. In some cases,
   * largely with inline call/returns, this will not be the next address!
   * 
   * @return the next address to return to if stepping over
   */
  private IAddress getStepOverTo(IAddress address, IInstructionDetails instructionDetails) throws DebugException {
    IAddress stepOverTo;
    
    ISymbolTable symtab = connection.getSymbolController().getSymbolTable();
    // Inline calls are recognised by type, not by branch kind. The step over address is the end of
    // the inlined range, not the next instruction.
    if (instructionDetails instanceof InlineFuncCallDetails) {
      IAddress endAddress = null;
      stepOverTo = instructionDetails.getDestinationAddress();
      IScopeSymbol mostLocalScopeSymbol = (IScopeSymbol) symtab.getMostLocalScopeSymbol(stepOverTo, SymbolFilterFactory.getFilter(SymbolKinds.INLINED_FUNCTION));
      List<IAddressRange> ranges = mostLocalScopeSymbol.getProperties().getRanges();
      // The highest inclusive range end wins. For ranges ending at 0x100F and 0x103F the result is
      // 0x1040. If there are no ranges the result is null.
      for (IAddressRange range : ranges) {
        if (endAddress == null) {
          endAddress = range.getEnd();
        } else {
          if (endAddress.compareTo(range.getEnd()) < 0) {
            endAddress = range.getEnd();
          }
        }
      }
      if (endAddress != null) {
        // the range end is inclusive, so step to the address after it
        endAddress = endAddress.addOffset(1);
      }
      return endAddress;
    } 
    
    // For example, a 4-byte call at 0x2000 gives 0x2004.
    stepOverTo = address.addOffset(instructionDetails.getSize());
    ISymbolFilter filter = SymbolFilterFactory.FUNCTION_FILTER;
    IAddressRangeScopeSymbol f1 = symtab.getMostLocalScopeSymbol(address, filter);
    IAddressRangeScopeSymbol f2 = symtab.getMostLocalScopeSymbol(stepOverTo, filter);
    // The function symbols are compared by reference. Two null lookups count as the same function.
    if (f1 != f2) {
      // the next instruction occurs within a different function, so this call cannot be stepped over
      stepOverTo = null;
    }
    
    return stepOverTo;
  }

  /**
   * @return the source location at a particular address
   */
  ISourceLocation getSourceLocation(IAddress address) throws DebugException {
    List<ISourceLocation> locs = connection.getSourceLocationSearch().findSourceLocationsByAddress(address, null);
    // Only the first location is used. If it has no source position, the address counts as having
    // no source.
    return (!locs.isEmpty() && locs.get(0).getSourcePosition() != null) ? locs.get(0) : null;
  }
  
  /**
   * Create a temporary instruction breakpoint that only stops the given execution context.
   */
  IBreakpoint createExecContextSpecificTemporaryBreakpoint(IExecutionContext execContext, IAddress breakAddress, IInstructionSet instructionSet) throws BreakpointException, DebugException {
    // IS_TEMPORARY marks the breakpoint for deletion by removeTemporaryBreakpoints.
    IBreakpoint bp = connection.getBreakpointControl().createInstructionBreakpoint(execContext, breakAddress, instructionSet);
    bp.getBreakpointProperties().setProperty(TemporaryBreakpointProperties.IS_TEMPORARY, true);
    // Only a breakpoint that offers an execution context condition is limited to this context.
    // Otherwise it stops any context that reaches it.
    if (bp.findAvailableCondition(BreakpointConditions.EXEC_CONTEXTS) != null) {
      IBreakpointCondition<Collection<IExecutionContext>> cond = bp.findAvailableCondition(BreakpointConditions.EXEC_CONTEXTS);
      cond.setValue(Collections.singleton(execContext));
      List<IBreakpointCondition<?>> l = new ArrayList<>();
      l.add(cond);
      bp.selectConditions(execContext, l);
      // we do have to make the target stop on this context, regardless if step and run
      bp.getBreakpointProperties().getBreakpointStopFilter().add(new ExecutionContextBreakpointStopFilter(), StopFilterPriorities.EXECUTION_CONTEXT);
    }
    return bp;
  }
  
  
  /**
   * disable all breakpoints at the PC of each active execution context (and all data breakpoints)
   * and return a set of all the execution contexts that need to be single stepped
   */
  private Set<IExecutionContext> disableBreakpointsAtCurrentAddress(IExecutionContext mainExecContext) throws DebugException, RegisterException, BreakpointException {
    
    Set<IExecutionContext> stepContexts = new HashSet<>();
    List<IBreakpoint> breakpoints = connection.getBreakpointControl().listBreakpoints();
    
    if (!breakpoints.isEmpty()) {
      // first accumulate all the breakpoints we're interested in
      List<IBreakpoint> breakpointsToDisable = new ArrayList<>();

      // The active contexts are copied into a set so each one is handled once.
      Set<IExecutionContext> execContexts = new HashSet<> (connection.listActiveExecutionContexts());
      for (IExecutionContext execContext : execContexts) {
        // Contexts that are powered down, held in reset, paused, inactive or not flagged to step
        // off a breakpoint keep their breakpoints.
        if (!connection.isPoweredDown(execContext) && !connection.isHeldInReset(execContext) && !connection.isPaused(execContext)) {
          if (execContext.isActiveContext()) {
            if (state.stepOffBreakpoint(execContext)) {
              IAddress address = connection.getExecutionState().getExecutionAddress(execContext);
              for (IBreakpoint breakpoint : breakpoints) {
                if (breakpoint.isEnabled()) {
                  // todo tbd should breakpoints with conditions on address be
                  //  disabled in all cases? Does this behaviour depend on the breakpoint
                  //  stepping policy? However as hard coded in many places data bps
                  //  are assumed to commit the data change and so effectively step over
                  //  we can not currently differentiate between these too, ideally they
                  //  would be inspected at the commit stage and this behaviour would
                  //  depend on the stepping mode.
                  if (breakpoint.findSelectedCondition(BreakpointConditions.DATA_WRITE_ADDRESS) != null ||
                      breakpoint.findSelectedCondition(BreakpointConditions.DATA_READ_ADDRESS) != null ||
                      breakpoint.findSelectedCondition(BreakpointConditions.DATA_ACCESS_ADDRESS) != null) {
                    // A data breakpoint is disabled wherever the PC is, and its context is still
                    // marked for stepping.
                    breakpointsToDisable.add(breakpoint);
                    stepContexts.add(execContext);
                  } else { // else only disable the breakpoints that are at the contexts PC...
                    IAddress breakAddress = getBreakpointAddress(breakpoint);
                    if (breakAddress != null && breakAddress.equals(address)) {
                      breakpointsToDisable.add(breakpoint);
                      stepContexts.add(execContext);
                    }
                  }
                }
              }
            }
          }
        }
      }
      
      // now disable all those breakpoints
      for (IBreakpoint breakpoint : breakpointsToDisable) {
        // we cannot currently specify an execution context to control whether the disable is "for everyone",
        // hence we have to be sensitive to the global properties:
        breakpoint.getBreakpointProperties().setNotifyOnEnableDisable(false);
        // Every breakpoint is disabled through the main context, even if it was found for another
        // context.
        breakpoint.disable(mainExecContext);
        // add the breakpoint to the current disabled list to re-enabled after execution:
        state.addDisabledBreakpoint(breakpoint);
      }
      
      return stepContexts;
    }
    
    // With no breakpoints at all, the result is an empty set and the caller just runs.
    return stepContexts;
  }

  /**
   * disable only the breakpoints at the context's PC to try and run off it.
   */
  private void disableBreakpointsAtCurrentAddressOnly(IExecutionContext execContext) throws DebugException, RegisterException, BreakpointException {
    
    // first accumulate all the breakpoints we're interested in
    Set<IBreakpoint> breakpointsToDisable = new HashSet<>();
    for (IBreakpoint breakpoint : connection.getBreakpointControl().listBreakpoints()) {
      if (breakpoint.isEnabled()) {
        // When step off is not set for this context, nothing is disabled and the step may stop on
        // the same breakpoint again.
        if (state.stepOffBreakpoint(execContext)) {
          // todo tbd should breakpoints with conditions on address be
          //  disabled in all cases? Does this behaviour depend on the breakpoint
          //  stepping policy? However as hard coded in many places data bps
          //  are assumed to commit the data change and so effectively step over
          //  we can not currently differentiate between these too, ideally they
          //  would be inspected at the commit stage and this behaviour would
          //  depend on the stepping mode.
          if (breakpoint.findSelectedCondition(BreakpointConditions.DATA_WRITE_ADDRESS) != null ||
                  breakpoint.findSelectedCondition(BreakpointConditions.DATA_READ_ADDRESS) != null ||
                  breakpoint.findSelectedCondition(BreakpointConditions.DATA_ACCESS_ADDRESS) != null) {
            breakpointsToDisable.add(breakpoint);
          } else {
            IAddress breakAddress = getBreakpointAddress(breakpoint);
            // The PC is read again for each breakpoint checked.
            IAddress address = connection.getExecutionState().getExecutionAddress(execContext);
            if (breakAddress != null && breakAddress.equals(address)) {
              breakpointsToDisable.add(breakpoint);
            }
          }
        }
      }
    }

    // now disable all those breakpoints
    for (IBreakpoint breakpoint : breakpointsToDisable) {
      // we cannot currently specify an execution context to control whether the disable is "for everyone",
      // hence we have to be sensitive to the global properties:
      breakpoint.getBreakpointProperties().setNotifyOnEnableDisable(false);
      breakpoint.disable(execContext);
      // add the breakpoint to the current disabled list to re-enabled after execution:
      state.addDisabledBreakpoint(breakpoint);
    }
  }

  /**
   * @return the first address that this breakpoint depends upon matching (either HARDWARE or SOFTWARE,
   * any others are ignored)
   */
  private IAddress getBreakpointAddress(IBreakpoint breakpoint) throws DebugException {
    // A hardware address condition takes priority over a software one. A breakpoint with neither
    // is never matched by address.
    IBreakpointCondition<IAddress> condition = breakpoint.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
    if(condition == null) {
      condition = breakpoint.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
    }
    if(condition == null) {
      return null;
    }
    return condition.getValue();
  }

  /**
   * Flush all cached memory regions and delete the temporary ones.
   * 
   * @throws DebugException 
   */
  private void refreshMemoryMap() throws DebugException {
    IMemoryManager memoryManager = connection.getMemoryContext().getMemoryManager();
    
    // With no memory manager there is no cache, and nothing is done.
    if (memoryManager != null) {
      memoryManager.flushAllCachedRegions();
      memoryManager.deleteTemporaryCachedRegions();
    }
  }

  // ---------------------------------------------------------------------------------

  @Override
  public void cleanup(IExecutionContext execContext) throws DebugException {
    // The run control state and source state are cleared before the temporary breakpoints are
    // deleted.
    state.cleanup();
    sourceState.cleanup();
    if (catchFilter != null) {
      catchFilter.cleanup();
    }
    removeTemporaryBreakpoints(execContext);
  }

  /**
   * Delete all temporary breakpoints
   */
  public void removeTemporaryBreakpoints(IExecutionContext execContext) throws DebugException {
    // Temporary breakpoints are deleted from the connection first, and each is dropped from the
    // disabled list. The second pass removes any left in that list that the connection no longer
    // lists.
    removeTemporaryBreakpointsFromConnection(execContext);
    removeTemporaryBreakpointsFromRunControlState();
  }

  @Override
  public void cancelPendingOperation(IExecutionContext execContext) {
    // With the operation action cleared, a later call check in shouldStepOverCall returns STOP.
    state.clearInstructionActions(execContext);
    state.setOperationAction(execContext, null);
  }

  @Override
  public void setStepBeforeRunning(IExecutionContext execContext, boolean step) {
    // This flag decides whether the disable methods remove breakpoints at the PC before a step or
    // run.
    state.setStepOffBreakpoint(execContext, step);
  }

  /**
   * Search the parents of a particular function symbol for the enclosing function and return
   * true if its last address differs from the last address of the inline function.
   *
   * @param inlineFunc the inline function symbol
   * @return true if the inline function can be stepped over
   * @throws DebugException
   */
  private static boolean canStepOverInlineFunction(IFunctionSymbol inlineFunc) throws DebugException {
    // An inline function with no ranges is never stepped over.
    IAddress endAddress = getLastAddressInFunc(inlineFunc);

    if (endAddress == null)
      return false;

    IScopeSymbol scope = inlineFunc.getParentSymbol();

    // The walk goes up the parents to the first enclosing scope of kind 10. Having no such parent
    // gives false.
    while (true) {
      if (scope == null)
        return false;

      switch(scope.getKind()) {
        case SymbolKinds.FUNCTION:
          IAddress lastScopeAddress = getLastAddressInFunc(scope.asFunctionSymbol());
          if (lastScopeAddress != null) {
            // A different address means the inline function does not end the enclosing function
            return !lastScopeAddress.equals(endAddress);
          }
          else
            return false;
      }

      scope = scope.getParentSymbol();
    }
  }

  /**
   *
   * @param function
   * @return the address after the last address of the ranges of a FUNCTION symbol
   * @throws PropertyException
   */
  private static IAddress getLastAddressInFunc(IFunctionSymbol function) throws PropertyException, DebugException {
    IAddress endAddress = null;
    if (function.hasRanges()) {
      List<IAddressRange> ranges = function.getRanges();
      for (IAddressRange range : ranges) {
        if (endAddress == null) {
          //Note this +1 is required for stepping off the end of inline functions
          //but does not consider address ranges with discontinuity
          endAddress = range.getEnd().addOffset(1); //is non-inclusive so +1 final address
        } else {
          if (endAddress.compareTo(range.getEnd()) < 0) {
            endAddress = range.getEnd().addOffset(1);
          }
        }
      }
      return endAddress;
    }
    return endAddress;
  }

  /** remove temporary breakpoints from connection */
  private void removeTemporaryBreakpointsFromConnection(IExecutionContext execContext) throws DebugException {
    for (IBreakpoint breakpoint : connection.getBreakpointControl().listBreakpoints()) {
      if (breakpoint.getBreakpointProperties().contains(TemporaryBreakpointProperties.IS_TEMPORARY)) {
        connection.internalDeleteBreakpoint(breakpoint, execContext);
        state.removeDisabledBreakpoint(breakpoint);
      }
    }
  }
  
  /** remove temporary breakpoints from disabled breakpoint list */
  private void removeTemporaryBreakpointsFromRunControlState() throws DebugException {
    Iterator<IBreakpoint> breakpoints = state.getDisabledBreakpoints().iterator();
    while (breakpoints.hasNext()) {
      IBreakpoint breakpoint = breakpoints.next();
      if (breakpoint.getBreakpointProperties().contains(TemporaryBreakpointProperties.IS_TEMPORARY)) {
        // The iterator's remove is used so the list can be changed while it is being walked.
        breakpoints.remove();
      }
    }
  }
  
  public CatchFilter getCatchFilter() {
    return catchFilter;
  }

  public void setCatchFilter(CatchFilter catchFilter) {
    this.catchFilter = catchFilter;
  }
  
  /**
   * This reports every wrapped branch as a CALL and passes all other details through unchanged.
   */
  private static class InlineFuncCallDetails implements IInstructionDetails {
    private final IInstructionDetails baseDetails;
    
    public InlineFuncCallDetails(IInstructionDetails baseDetails) {
      this.baseDetails = baseDetails;
    }
    @Override
    public BranchType getBranchType() {
      return BranchType.CALL;
    }
    @Override
    public IAddress getDestinationAddress() {
      return baseDetails.getDestinationAddress();
    }
    @Override
    public IInstructionSet getDestinationInstructionSet() {
      return baseDetails.getDestinationInstructionSet();
    }
    @Override
    public int getSize() {
      return baseDetails.getSize();
    }
    @Override
    public boolean isConditional() {
      return baseDetails.isConditional();
    }
    
  }
}
