package com.belbelio.debug.core.interfaces.settings;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.events.IEvent;

import javax.annotation.Nonnull;

/**
 * Event indicating a change to a {@link ISetting}
 *
 */
@Nonnull
public class SettingChangedEvent implements IEvent
{

	/** The connection the event relates to **/
	private final IConnection connection;

	/** The key for the {@link ISetting} instance that has changed **/
	private final SettingKey<?> key;


	/**
	 * Constructor
	 *
	 * @param key
	 *            The key for the setting that has changed
	 * @param connection
	 *            the connection the event relates to.
	 */
	public SettingChangedEvent(SettingKey<?> key, IConnection connection)
	{
		// Neither argument is checked. A null key makes toString print "SettingChangedEvent:
		// null".
		this.key = key;
		this.connection = connection;
	}

	@Override
	public IConnection getConnection()
	{
		return connection;
	}

	/**
	 * @return the setting key
	 */
	public SettingKey<?> getKey()
	{
		return key;
	}

	@Override
	public String toString()
	{
		// Only the key is printed. The connection is left out.
		return new StringBuilder("SettingChangedEvent: ").append(key).toString(); //$NON-NLS-1$
	}
}
