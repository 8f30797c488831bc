package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.execution.IRunControl.StepOption;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Defines a setting that controls what type of step to do when executing
 * the CLI 'step' command.
 */
public class StepModeSetting extends AbstractSetting {
	public static final SettingKey<StepModeSetting> KEY = new SettingKey<StepModeSetting>("DS_StepMode"); //$NON-NLS-1$
	public static final String NAME = "step-mode"; //$NON-NLS-1$

	/** How we are currently deciding to step */
	private StepOption stepOption;
	/**
	 * Maps each step option to its CLI word. Only these three options can be selected by name.
	 */
	private static Map<StepOption, String> map;
	static {
		Map<StepOption, String> map = new HashMap<StepOption, String>();
		map.put(StepOption.STEP_OVER, "step-over"); //$NON-NLS-1$
		map.put(StepOption.STOP, "stop"); //$NON-NLS-1$
		map.put(StepOption.STEP_UNTIL_SOURCE, "step-until-source"); //$NON-NLS-1$
		// Wrapped as unmodifiable so the shared static table cannot be changed after class
		// initialisation.
		StepModeSetting.map = Collections.unmodifiableMap(map);
	}

	/**
	 * Constructor
	 * @param defaultStepOption Default value of the step-option the this step-mode setting will be set to
	 */
	public StepModeSetting(StepOption defaultStepOption) {
		super(KEY, NAME);
		// The default is not checked against the map, and the value is held here rather than per
		// execution context.
		stepOption = defaultStepOption;
	}

	public String getStringValue(IExecutionContext execContext) throws SettingsException {
		// Returns null when the current option has no entry in the map, for example a default
		// outside the three listed.
		return map.get(stepOption);
	}

	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input) throws SettingsException {
		// Empty input is rejected before the lookup with a too-few-parameters error.
		if (input.length() == 0) {
			throw new SettingsException(Messages.TOO_FEW_PARAMETERS);
		} else {
			for (Map.Entry<StepOption, String> entry : map.entrySet()) {
				// The match is exact and case-sensitive, so "Stop" is rejected while "stop" is
				// accepted.
				if (entry.getValue().equals(input)) {
					setStepOption(entry.getKey());
					return Collections.emptyList();
				}
			}
			// Reached only when no CLI word matches the input.
			throw new SettingsException(Messages.INVALID_ARGUMENT.format(input, "set step-mode")); //$NON-NLS-1$
		}
	}

	/**
	 * Setter method for the stepOption;
	 * @param stepVal One of the step options from class StepOption
	 */
	public void setStepOption(@Nonnull StepOption stepVal){
		stepOption = stepVal;
	}

	/**
	 * Getter method for the stepOption;
	 * @return one of the step options from class StepOption
	 */
	public StepOption getStepOption() {
		return stepOption;
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		return Messages.STEP_MODE.format(getStringValue(execContext));
	}
}
