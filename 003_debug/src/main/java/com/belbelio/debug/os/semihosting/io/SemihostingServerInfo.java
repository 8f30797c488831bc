package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerInfo;

/**
 * Host and port of a running semihosting server socket, fixed at construction.
 */
public class SemihostingServerInfo implements ISemihostingServerInfo {
	private final String host;
	private final int port;

	public SemihostingServerInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}
}
