/*
 * On each stop not caused by a signal, consumes one pending source-level operation for the
 * stopping context in the shared source state. While operations remain, it clears the
 * observation-point flag, drops temporary breakpoints, queues the stored restart instruction and
 * suppresses the stop so the target keeps going. Signal stops pass through unsuppressed.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public class SourceCountFilter extends AbstractFilter {

	public SourceCountFilter(ConnectionRunControl control) {
		super(control);
	}

	@Override
	public ExecutionStatusFilterResult filterStatus(IExecutionStatus event) throws DebugException {

		boolean suppress = false;

		if(!event.isStoppedDueToSignal()) {

			IExecutionContext execContext = event.getExecutionContext();
			int numSourceOpts = this.sourceState.getNumberOfSourceOperations(execContext);

			// Pre-decrement: a count of 3 becomes 2, which is stored and triggers a restart; a
			// count of 1 (or a missing entry, read as 0) gives 0 or -1, so nothing is written
			// back.
			if (--numSourceOpts > 0) {

				this.sourceState.setNumberOfSourceOperations(execContext, numSourceOpts);
				this.sourceState.setStepUntilObservationPoint(execContext, false);
				this.runControl.removeTemporaryBreakpoints(execContext);
				this.state.pushInstructionAction(execContext, this.sourceState.getSourceRestartInstruction(execContext));

			}

			// Suppression uses the same test as the restart branch, so the event is hidden exactly
			// when a restart was queued.
			suppress = numSourceOpts > 0;
		}

		return new ExecutionStatusFilterResult(event, suppress);
	}
}
