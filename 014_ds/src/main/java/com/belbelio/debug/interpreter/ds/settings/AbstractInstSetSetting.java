/*
 * Holds a chosen instruction set, or null meaning automatic choice, for settings whose subclasses
 * supply the key and name. setParseFromString checks the typed name against the instruction sets
 * that the connection's disassembler lists for the execution context, and stores the first set
 * with a matching alias. getStringValue turns the stored set back into its name, or "auto" when
 * none is chosen. The value lives only in this object; nothing shown here passes it on to the
 * connection.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractInstSetSetting extends AbstractSetting {

	private static final String AUTO = "auto"; //$NON-NLS-1$

	private IInstructionSet instSet;
	private IConnection connection;

	public AbstractInstSetSetting(SettingKey<AbstractInstSetSetting> key,
			String name, IConnection connection) {
		super(key, name, new String[] {});
		this.connection = connection;
	}

	/**
	 * A null value is reported as "auto", the same word setParseFromString accepts to clear it.
	 */
	public String getStringValue(IExecutionContext execContext) throws SettingsException {
		if (getValue() == null) {
			return AUTO;
		}
		return getValue().getName();
	}

	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input)
			throws SettingsException {
		if (input.length() == 0) {
			throw new SettingsException(Messages.NO_ARGS_SPECIFIED);
		}

		// "auto" in any letter case clears the value without asking the disassembler, so it still
		// works when listing instruction sets would fail.
		if (!input.equalsIgnoreCase(AUTO)) {
			List<IInstructionSet> instSets = getInstSets(execContext);
			boolean matched = false;
			// If two sets share an alias, the one listed first by the disassembler wins.
			for (IInstructionSet instSet : instSets) {
				if (nameMatches(instSet, input)) {
					matched = true;
					setValue(instSet);
					break;
				}
			}
			// A failed match leaves the previous value in place.
			if (!matched) {
				throw new SettingsException(Messages.UNKNOWN_INST_SET.format(input));
			}
		} else {
			setValue(null);
		}
		return Collections.emptyList();
	}

	/**
	 * Compares against the aliases only, not getName(), ignoring case.
	 */
	private boolean nameMatches(IInstructionSet instSet, String name) {
		Iterator iterator = instSet.getAliases().iterator();
		while (iterator.hasNext()) {
			String alias = (String) iterator.next();
			if (alias.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps DebugException in SettingsException so callers deal with one exception type.
	 */
	private List<IInstructionSet> getInstSets(
			IExecutionContext execContext) throws SettingsException {
		try {
			return connection.getDisassembler().listInstructionSets(execContext);
		} catch (DebugException e) {
			throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(e));
		}
	}

	/**
	 * Stores without checking against the listed sets; null means automatic.
	 */
	public void setValue(IInstructionSet fallBackSetting) {
		this.instSet = fallBackSetting;
	}

	public IInstructionSet getValue() {
		return instSet;
	}

}
