/*
 * Handles breakpoint and instruction-step stops while source-level operations are pending for a
 * context. The stop address is mapped to a source location through the Resumer. If the stop has
 * source, the context's step criteria decide whether the step has left the saved starting
 * location: the stop is then either reported, with the new location saved, or hidden behind a
 * queued restart. If the stop has no source, the context's step option decides: STOP ends the
 * operation, STEP_UNTIL_SOURCE keeps stepping, and STEP_OVER runs to a temporary breakpoint at the
 * destination the target abstraction reports.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IRunControlSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.util.Tuple;

class SourceFilter extends AbstractFilter {

	public SourceFilter(ConnectionRunControl runControl) {
		super(runControl);

	}

	@Override
	public ExecutionStatusFilterResult filterStatus(IExecutionStatus event) throws DebugException {
		if((event.isStoppedDueToBreakpoint() == true) || (event.isStoppedDueToInstructionStep() == true)) {
			IExecutionContext execContext = event.getExecutionContext();

			int numSourceOpts = this.sourceState.getNumberOfSourceOperations(execContext);
			if (numSourceOpts > 0) {
				IAddress stoppedAddress = event.getStopAddress().getAddress();
				if (stoppedAddress != null) {
					// The cast requires the run control's resumer to be a Resumer, or a
					// ClassCastException is thrown.
					Resumer resumer = (Resumer)this.runControl.getResumer();
					ISourceLocation stoppedSourceLocation = resumer.getSourceLocation(stoppedAddress);

					if(isSourceAtLocation(stoppedSourceLocation) == true) {
						// Compares the location saved when the step started with the location just
						// reached.
						boolean stepped = this.sourceState.getSourceStepCriteria(execContext).hasStepped(execContext, this.state.getSourceLocation(execContext), stoppedSourceLocation);

						if(stepped == true) {
							// The flag is only ever set here, never cleared, so it stays true for
							// later stops until SourceCountFilter resets it.
							this.sourceState.setStepUntilObservationPoint(execContext, true);
						}

						// A stop is reported only once the step has counted as stepped and the new
						// location is a break position; otherwise stepping continues.
						if((this.sourceState.getStepUntilObservationPoint(execContext) == true) && (stoppedSourceLocation.getBreakPosition() == true)) {
							this.state.setSourceLocation(execContext, stoppedSourceLocation);
						}
						else {
							this.runControl.removeTemporaryBreakpoints(execContext);
							this.state.pushInstructionAction(execContext, this.sourceState.getSourceRestartInstruction(execContext));
							// The restarted event is hidden only if a starting source location is
							// saved for the context.
							return new ExecutionStatusFilterResult(event, isSourceAtLocation(this.state.getSourceLocation(execContext)));
						}

						// The step is complete, so the stop is reported.
						return new ExecutionStatusFilterResult(event, false);
					}
					else {
						switch(this.sourceState.getSourceStepOption(execContext)) {
						case STOP:
							// Zeroing the count ends the source operation, and the stop is
							// reported at the location without source.
							this.sourceState.setNumberOfSourceOperations(execContext, 0);
							break;
						case STEP_UNTIL_SOURCE:
							this.runControl.removeTemporaryBreakpoints(execContext);

							this.state.pushInstructionAction(execContext, this.sourceState.getSourceRestartInstruction(execContext));

							// Hidden while instruction stepping continues toward code that has
							// source.
							return new ExecutionStatusFilterResult(event, true);

						case STEP_OVER:
							// Stepping over is only attempted when the step started from a known
							// source location.
							if(isSourceAtLocation(this.state.getSourceLocation(execContext)) == true) {
								IRunControlSupport runControlSupport = this.connection.getTargetAbstraction().getRunControlSupport();

								if(runControlSupport != null) {
									Tuple<ISourceLocation, IInstructionSet> destinationInfo = runControlSupport.findSourceInfoAssociatedWithExecutionAddress(execContext);
									ISourceLocation destinationSourceLocation = destinationInfo.ta;

									if(isSourceAtLocation(destinationSourceLocation)) {
										IAddress destinationAddress = destinationSourceLocation.getAddress();
										this.runControl.removeTemporaryBreakpoints(execContext);
										this.runControl.createTemporaryBreakpointAtAddress(execContext, destinationAddress, destinationInfo.tb);
										this.state.pushInstructionAction(execContext, InstructionAction.RUN);
										// Decrement instruction and source step push pops.
										int numOpts = this.state.getNumberOfOperations(execContext);
										// Both counts are reduced only when positive, so neither
										// goes below zero.
										if (numOpts > 0){
											this.state.setNumberOfOperations(execContext, --numOpts);
										}
										numSourceOpts = this.sourceState.getNumberOfSourceOperations(execContext);
										if (numSourceOpts > 0){
											this.sourceState.setNumberOfSourceOperations(execContext, --numSourceOpts);											
										}
										// Hidden: the run to the temporary breakpoint produces the
										// next stop.
										return new ExecutionStatusFilterResult(event, true);
									}
								}
							}
							else {
								// With no starting source, one operation is consumed and the stop
								// is reported.
								if (numSourceOpts > 0){
									this.sourceState.setNumberOfSourceOperations(execContext, --numSourceOpts);
								}
							}
							break;

						default:
							break;
						}
					}
				}
			}
		}

		// All other stops, including those with no stop address, pass through unsuppressed.
		return new ExecutionStatusFilterResult(event, false);
	}

	private boolean isSourceAtLocation(ISourceLocation location) {

		if (location != null) {
			return true;
		}
		else {
			return false;
		}
	}
}
