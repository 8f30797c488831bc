package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Concrete implementation of the {@code ISetting} interface
 * used for setting the address value of the semihosting vector.
 */
public class SemihostingVectorSetting extends AbstractSetting {
	public static final SettingKey<SemihostingVectorSetting> KEY = new SettingKey<SemihostingVectorSetting>("DS_semihosting.vector");
	public static final String NAME = "vector";
	
	/** The semihosting state controlled by this setting */
	private final ISemihostingState state;
	
	/** The actual address value */
	private IAddress value;
	/**
	 * The connection supplies the symbol context in which address expressions are evaluated.
	 */
	private final IConnection connection;
	
	/**
	 * Creates a new instance.
     * @param connection the connection
     * @param state the semihosting state
	 */
	public SemihostingVectorSetting(IConnection connection, ISemihostingState state) {
        super(KEY, NAME);
		this.connection = connection;
		this.state = state;
	}
	
	/**
	 * Returns the current value of the address.
	 * @return the current value of the address
	 */
	public IAddress getValue() {
		return this.value;
	}
	
	@Override
	public String getStringValue(IExecutionContext execContext) throws SettingsException {
		// A null value means no vector address is set, so localised text is returned instead of an
		// address.
		if(this.value == null) {
			return Messages.SEMIHOSTING_VECTOR.getLocalisedValue();
		}
		return this.value.toString();
	}
	
	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String stringValue) throws SettingsException {
		// Changes are refused while semihosting is enabled. The check comes before parsing, so the
		// current address stays in place.
		if(state.isEnabled()) {
			throw new SettingsException(Messages.SEMIHOSTING_SETTING_CANNOT_BE_SET_WHILE_ENABLED.format(NAME));
		}
		
		// Null, empty or whitespace-only input clears the address rather than failing.
		if(stringValue == null || stringValue.trim().isEmpty()) {
			this.value = null;
		} else {
            ExpressionEvaluator eval = new ExpressionEvaluator();
            try{
                // The field is assigned only if evaluation succeeds. A DebugException leaves the
                // previous address and is rethrown as SettingsException.
                this.value = eval.evaluate(stringValue, this.connection.getSymbolContext(execContext)).readTypedAsAddress(execContext);
            } catch (DebugException de) {
                throw new SettingsException(Messages.SEMIHOSTING_ADDRESS_CANNOT_BE_SET.format(NAME), de);
            }
        }
        return Collections.emptyList();
	}
	
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		return Messages.CURRENT_SEMIHOSTING_VECTOR.format(getStringValue(execContext));
	}

}
