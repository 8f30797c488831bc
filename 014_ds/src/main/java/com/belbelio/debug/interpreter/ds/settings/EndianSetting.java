/*
 * Reads and overrides the byte order used by the connection's memory context, and holds no value
 * itself. getStringValue asks for the byte order at address 0 of the context's execution address
 * space and turns it into a label. setParseFromString maps big/BE, BE8, little/LE or auto to a
 * ByteOrder and hands it to setByteOrder, with null standing for auto. getPrettyValue uses
 * isByteOrderUserDefined to choose between the assumed and the automatic message.
 */
package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.text.IFormattedMessage;

import java.util.Collections;
import java.util.List;

/**
 * Assumed endianness of a given platform.
 */
public class EndianSetting extends AbstractSetting {

	public static final SettingKey<EndianSetting> KEY = new SettingKey<EndianSetting>("DS_CurrentEndian"); //$NON-NLS-1$
	public static final String NAME = "endian"; //$NON-NLS-1$

	private final IConnection connection;

	public EndianSetting(IConnection connection) {
		super(KEY, NAME, new String[] {});
		this.connection = connection;
	}

	public String getStringValue(IExecutionContext execContext) throws SettingsException {
		try {
			// The byte order is probed at address 0 of the current execution address space, so the
			// report reflects the order there.
			IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
			IAddress addr = connection.getAddressFactory().createAddress(addressSpace, 0L);
			ByteOrder order = connection.getMemoryContext().getMemoryByteOrder(execContext, addr);
			// Starts with the unknown label, so any ByteOrder other than BE, BE8 and LE is
			// reported as unknown.
			String endianMsg = Messages.UNKNOWN_ENDIAN.format().getEnglishValue();
			if(order.equals(ByteOrder.BE)) {
				endianMsg = Messages.BIG_ENDIAN.format().getEnglishValue();
			} else if(order.equals(ByteOrder.BE8)) {
				endianMsg = Messages.BE8ENDIAN.format().getEnglishValue();
			} else if(order.equals(ByteOrder.LE)) {
				endianMsg = Messages.LITTLE_ENDIAN.format().getEnglishValue();
			}
			return endianMsg;
		} catch (DebugException de) {
			throw new SettingsException(Messages.COULD_NOT_RETRIEVE_SETTING.format(NAME), de);
		}
	}

	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String param) throws SettingsException {
		// An empty argument is rejected before any matching.
		if (param.length() == 0) {
			throw new SettingsException(Messages.TOO_FEW_PARAMETERS);
		}

		// what the settings would be set to
		ByteOrder order;

		// Matching ignores case, so "Big", "be" and "Be" all give BE; "BE8" never equals "BE", so
		// it needs its own test.
		if (param.toLowerCase().equals("big") || param.toUpperCase().equals("BE")) { //$NON-NLS-1$ //$NON-NLS-2$
			order = ByteOrder.BE;
		} else if (param.toUpperCase().equals("BE8")) { //$NON-NLS-1$
			order = ByteOrder.BE8;
		} else if (param.toLowerCase().equals("little") || param.toUpperCase().equals("LE")) { //$NON-NLS-1$ //$NON-NLS-2$
			order = ByteOrder.LE;
		} else if (param.toLowerCase().equals("auto")) { //$NON-NLS-1$
			// "auto" passes null to setByteOrder; no separate reset call is made.
			order = null;
		} else {
			// Any other word is rejected before the connection is touched.
			throw new SettingsException(Messages.INVALID_ARGUMENT.format(param, "set endian")); //$NON-NLS-1$
		}

		try
		{
			connection.getMemoryContext().setByteOrder(order);
		}
		catch (DebugException de)
		{
			// Reports the rejected input text rather than the setting name.
			throw new SettingsException(Messages.COULD_NOT_SET_SETTING.format(param), de);
		}

		return Collections.emptyList();
	}

	@Override
	public IFormattedMessage getPrettyValue(IExecutionContext execContext) throws SettingsException {
		try
		{
			// getStringValue wraps its own DebugException, so this catch covers the
			// isByteOrderUserDefined call.
			if(connection.getMemoryContext().isByteOrderUserDefined()) {
				return Messages.ASSUMED_ENDIAN.format(getStringValue(execContext));
			} else {
				return Messages.AUTOMATIC_ENDIAN.format(getStringValue(execContext));
			}
		}
		catch(DebugException de) {
			throw new SettingsException(Messages.COULD_NOT_RETRIEVE_SETTING.format(NAME), de);
		}
	}
}
