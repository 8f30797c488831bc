/*
 * Holds one of three run-control modes (on, off, script-only) in memory. Text input is matched
 * without regard to case against each mode's display name. getStringValue and getPrettyValue turn
 * the mode back into that name.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Enables/disables blocking run control commands.
 */
public class BlockingRunControlSetting extends AbstractSetting {

	/**
	 * Starts as the constructor's default, which may be null; setState also accepts null.
	 */
	private BlockingRunControl state;

	public static enum BlockingRunControl {
		ON("on"), OFF("off"), SCRIPT_ONLY("script-only"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		/**
		 * Display name used both for parsing input and for output.
		 */
		private final String name;

		private BlockingRunControl(String name) {
			this.name = name;
		}

		/**
		 *
		 * @return the full name of the BlockingRunControl mode
		 */
		public String getName() {
			return name;
		}
	}

	public static final SettingKey<BlockingRunControlSetting>KEY = new SettingKey<BlockingRunControlSetting>("DS_BlockRunControl"); //$NON-NLS-1$
	public static final String NAME = "blocking-run-control"; //$NON-NLS-1$

	public BlockingRunControlSetting(BlockingRunControl defaultState) {
		super(KEY, NAME, new String[] {});
		this.state = defaultState;
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext)
			throws SettingsException {
		return Messages.BLOCKING_RUN_CONTROL_MODE.format(state.getName());
	}

	/**
	 * Returns the full name of the current BlockingRunControl mode
	 *
	 */
	public String getStringValue(IExecutionContext execContext) throws SettingsException {
		// With no mode set, returns the setting's getName() instead of a mode name.
		if (state == null) {
			return getName();
		}
		return state.getName();
	}

	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input)
			throws SettingsException {
		// Matches the hyphenated display name, not the enum constant; "SCRIPT-ONLY" is accepted,
		// while "script_only" is rejected.
		for (BlockingRunControl blockRun : BlockingRunControl.values()) {
			if (blockRun.getName().equalsIgnoreCase(input)) {
				setState (blockRun);
				return Collections.emptyList();
			}
		}
		// An unknown mode leaves the current state unchanged.
		throw new SettingsException(Messages.NO_SUCH_BLOCKING_RUN_CONTROL_MODE.format(input));
	}

	public BlockingRunControl getState() {
		return state;
	}

	public void setState (BlockingRunControl state) {
		this.state = state;
	}
}
