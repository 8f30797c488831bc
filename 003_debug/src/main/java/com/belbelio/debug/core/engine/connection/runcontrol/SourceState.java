/*
 * Per-execution-context store of source-stepping settings shared by the source filters: restart
 * instruction, step criteria, step option for stops without source, remaining operation count and
 * observation-point flag. Each field is a plain HashMap keyed by context with no synchronization.
 * For contexts never set, the option, count and flag getters return STOP, 0 and false, while the
 * restart and criteria getters return null.
 */
package com.belbelio.debug.core.engine.connection.runcontrol;

import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.HashMap;
import java.util.Map;

public class SourceState {
	private Map<IExecutionContext, InstructionAction> SourceRestartInstruction = new HashMap<IExecutionContext, InstructionAction>();
	private Map<IExecutionContext, HighLevelStepCriteria> sourceStepCriteria = new HashMap<IExecutionContext, HighLevelStepCriteria>();
	private Map<IExecutionContext, IRunControl.StepOption> sourceStepOption = new HashMap<IExecutionContext, IRunControl.StepOption>();
	private Map<IExecutionContext, Integer> numberOfSourceOperations = new HashMap<IExecutionContext , Integer>();
	private Map<IExecutionContext, Boolean> stepUntilObservationPoint = new HashMap<IExecutionContext, Boolean>();
	
	public void setSourceRestartInstruction(IExecutionContext execContext, InstructionAction sourceRestartInstruction) {
		SourceRestartInstruction.put(execContext, sourceRestartInstruction);
	}

	public InstructionAction getSourceRestartInstruction(IExecutionContext execContext) {
		return SourceRestartInstruction.get(execContext);
	}

	public void setSourceStepCriteria(IExecutionContext execContext, HighLevelStepCriteria sourceStepCriteria) {
		this.sourceStepCriteria.put(execContext, sourceStepCriteria);
	}

	public HighLevelStepCriteria getSourceStepCriteria(IExecutionContext execContext) {
		return sourceStepCriteria.get(execContext);
	}

	public void setSourceStepOption(IExecutionContext execContext, IRunControl.StepOption sourceStepOption) {
		this.sourceStepOption.put(execContext, sourceStepOption);
	}
	public IRunControl.StepOption getSourceStepOption(IExecutionContext execContext) {
		IRunControl.StepOption option = sourceStepOption.get(execContext);
		// Defaults to STOP, so a context with no stored option ends its source operation at a stop
		// without source.
		return option == null ? IRunControl.StepOption.STOP : option;
	}
	
	public void setNumberOfSourceOperations(IExecutionContext execContext, int numberOfSourceOperations) {
		this.numberOfSourceOperations.put(execContext, numberOfSourceOperations);
	}

	public int getNumberOfSourceOperations(IExecutionContext execContext) {
		Integer number = numberOfSourceOperations.get(execContext);
		// A missing entry reads as 0, which the filters treat as no pending operations.
		return number == null ? 0 : number;
	}
	
	public void setStepUntilObservationPoint(IExecutionContext execContext, boolean stepUntilObservationPoint) {
		this.stepUntilObservationPoint.put(execContext,stepUntilObservationPoint);
	}

	public boolean getStepUntilObservationPoint(IExecutionContext execContext) {
		Boolean result = stepUntilObservationPoint.get(execContext);
		return result == null ? false : result;
	}
	
	/**
	 * Restart instructions and step options are not cleared, so a later read for the same context
	 * still returns their earlier values.
	 */
	public void cleanup() {
		this.stepUntilObservationPoint.clear();
		this.numberOfSourceOperations.clear();	
		this.sourceStepCriteria.clear();
	}
}
