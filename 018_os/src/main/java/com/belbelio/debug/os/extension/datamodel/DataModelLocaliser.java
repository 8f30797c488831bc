/*
 * Extends the general localiser so a DebugSessionException can be turned into a DebugException
 * whose message text is localised.
 */
package com.belbelio.debug.os.extension.datamodel;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.Localiser;

public class DataModelLocaliser extends Localiser {

	public DataModelLocaliser(Class<?> anchor) {
		super(anchor);
	}
	
	public DebugException localise(final DebugSessionException dse) {
	// The localised text is wrapped as an unlocalised message, and the original exception is kept
	// as the cause.
	final IFormattedMessage msg = new UnlocalisedMessage(localise(dse.getMessage()));
	return new DebugException(msg, dse);
	}
}
