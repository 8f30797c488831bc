package com.belbelio.debug.os.semihosting.settings;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingState;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This abstract class provides {@link IAddress} getters and setters.
 * {@link #getValue(IExecutionContext)} will evaluate and pad to word size (4 byte).
 */
public abstract class AddressSetting extends AbstractSetting
{
	private static final Log LOG = LogFactory.getLog(AddressSetting.class);

	/**
	 * We pad all addresses to 4 byte alignment
	 */
	private static final int ADDRESS_ALIGNMENT = 4;

	private final ISemihostingState state;

	/**
	 * The string representation of the address (e.g. as an expression). This is converted
	 * to an address value when/if getValue is called
	 */
	private String strValue;

	/**
	 * The evaluated value of the address; null if it hasn't been evaluated since the value was set
	 */
	private IAddress addrValue;

	/**
	 * The setting starts unset: isSet is false and getValue returns null until setParseFromString
	 * succeeds.
	 */
	public AddressSetting(SettingKey<? extends AddressSetting> key, String name, ISemihostingState state)
	{
		super(key, name);
		this.state = state;
	}

	/**
	 * Returns the value of the setting as an address. If the address has not been evaluated since it
	 * was last set it will be evaluated now; only when evaluating the address will any errors be reported.
	 * The returned address will be aligned to {@link #ADDRESS_ALIGNMENT}
	 * @param execContext the execution context
	 * @return The Address - May return null if the the setting is not set
	 */
	public IAddress getValue(IExecutionContext execContext) throws SettingsException
	{
		// An unset address gives null rather than an error. getStringValue and getPrettyValue test
		// isSet first so they never dereference it.
		if (!this.isSet())
		{
			return null;
		}

		// The expression is evaluated here, not when it is set, so symbols resolve against this
		// call's context. The result is cached until the next set or unset.
		if (!this.isEvaluated()) {
			IAddress address = parseAddress(execContext, strValue);
			// The address is rounded down to a multiple of four. For example, 0x1006 % 4 = 2, so
			// the address becomes 0x1004, and the warning shows both values.
			int pad = (int) (address.getAddress() % ADDRESS_ALIGNMENT);
			if (pad != 0) {
				IAddress padded = padAddress(address, -pad);
				LOG.warn(Messages.UNALIGNED_SEMIHOSTING_ADDRESS.format(getName(), address, padded));
				address = padded;
			}
			this.addrValue = address;
		}
		return this.addrValue;
	}

	/**
	 * @return true if a value for the address is available (i.e. set)
	 */
	public boolean isSet()
	{
		if (strValue != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public String getStringValue(IExecutionContext execContext) throws SettingsException
	{
		return isSet() ? getValue(execContext).toString() : null;
	}

	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException
	{
		return isSet()? Messages.CURRENT_SEMIHOSTING_ADDRESS.format(getName(), getValue(execContext)) :
				Messages.CURRENT_SEMIHOSTING_ADDRESS_UNSET.format(getName());
	}

	@Override
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String input) throws SettingsException
	{
		// Address settings are frozen while semihosting is enabled. This check runs before the
		// input is evaluated.
		if (state.isEnabled())
		{
			throw new SettingsException(Messages.SEMIHOSTING_SETTING_CANNOT_BE_SET_WHILE_ENABLED.format(getName()));
		}

		//Attempt to parse the address. If it fails, we don't set the address
		//Numbers are useful to us and the semihosting extension => need to parse
		//but don't really care about what the value is.
		parseNumber(execContext, input);

		// This is reached only when the input evaluated, so a bad expression leaves the previous
		// text and cached address untouched.
		strValue = input;
		// Clearing the cache forces the new expression to be evaluated on the next getValue.
		addrValue = null;

		List<IFormattedMessage> warnings = new ArrayList<IFormattedMessage>();

		//Warn if the stack/heap has already been configured
		if (state.stackHeapConfigured())
		{
			// The value is still stored; the caller only gets a warning.
			warnings.add(getAlreadyConfiguredMessage());
		}

		return warnings;
	}

	protected abstract IFormattedMessage getAlreadyConfiguredMessage();

	public List<IFormattedMessage> unset(IExecutionContext execContext) throws SettingsException
	{
		strValue = null;
		addrValue = null;
		return Collections.emptyList();
	}

	/**
	 * Parse the address from the address expression
	 * @param execContext the execution context to base the evaluation on
	 * @param addrString the address expression to evaluate
	 * @return an IAddress corresponding to the expression
	 * @throws SettingsException If the address expression cannot be evaluated to an address.
	 */
	private IAddress parseAddress(IExecutionContext execContext, String addrString) throws SettingsException {
		try {
			ExpressionEvaluator eval = new ExpressionEvaluator();
			IExpressionValue val = eval.evaluate(addrString, state.getConnection().getSymbolContext(execContext));

			// Any DebugException, whether from evaluation or from reading the address, is rethrown
			// as a SettingsException naming this setting.
			return val.readTypedAsAddress(execContext);
		} catch (DebugException e) {
			throw new SettingsException(Messages.SEMIHOSTING_ADDRESS_CANNOT_BE_SET.format(getName()), e);
		}
	}

	/**
	 * Parse the number from the expression string
	 * @param execContext the execution context to base the evaluation on
	 * @param addrString the expression to evaluate
	 * @return the numeric value of the expression
	 * @throws SettingsException If the address expression cannot be evaluated to a number.
	 */
	private long parseNumber(IExecutionContext execContext, String addrString) throws SettingsException {
		try {
			ExpressionEvaluator eval = new ExpressionEvaluator();
			IExpressionValue val = eval.evaluate(addrString, state.getConnection().getSymbolContext(execContext));

			// The number only proves that the input evaluates; the caller discards it.
			return val.readTypedAsLong(execContext);
		} catch (DebugException e) {
			throw new SettingsException(Messages.SEMIHOSTING_ADDRESS_CANNOT_BE_SET.format(getName()), e);
		}
	}

	/**
	 * Pad the provided address so it is a multiple of {@link #ADDRESS_ALIGNMENT}
	 * @param address The address to pad
	 * @param padding The offset to add to the address
	 * @return The padded address
	 */
	private IAddress padAddress(IAddress address, int padding) {
		// A negative padding moves the address down.
		return address.addOffset(padding);
	}

	/**
	 * @return true if the address has been evaluated since it was set
	 */
	private boolean isEvaluated()
	{
		if (addrValue != null)
		{
			return true;
		}
		return false;
	}
}
