/*
 * Exception type for failures in the remote config-database client. As a ConfigDatabaseException
 * subtype, callers of the interfaces can catch it generally. The four constructors only forward a
 * formatted or plain message, with or without a cause.
 */
package com.belbelio.debug.configdatabase.internal.remote.api;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

public class RemoteConfigDatabaseException extends ConfigDatabaseException {

	public RemoteConfigDatabaseException(IFormattedMessage message, Throwable cause) {
		super(message, cause);
	}

	public RemoteConfigDatabaseException(IFormattedMessage message) {
		super(message);
	}

	public RemoteConfigDatabaseException(IMessage message, Throwable cause) {
		super(message, cause);
	}

	public RemoteConfigDatabaseException(IMessage message) {
		super(message);
	}

}
