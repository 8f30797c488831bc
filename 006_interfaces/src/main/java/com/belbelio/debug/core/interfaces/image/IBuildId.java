package com.belbelio.debug.core.interfaces.image;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Checks whether the build ID on the target, read through the given connection and context,
 * matches this image.
 */
public interface IBuildId {
	/**
	 * Does the upload of the Build ID symbol on to the target match with the image ?
	 *
	 * @param connection
	 * @param context
	 * @throws DebugException
	 */
	boolean matchesTarget(IConnection connection, IExecutionContext context) throws DebugException;
}
