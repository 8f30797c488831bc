/*
 * Supplies the root target connection, constructing a new DTSLConnection on every call; nothing is
 * cached.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.target.connection.IRootTargetConnection;

public class TargetConnectionFactory {
	public static IRootTargetConnection createTargetConnection(){
		IRootTargetConnection rootConnection = new DTSLConnection();
		
		return rootConnection;
	}
}
