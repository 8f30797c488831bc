package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingHeapInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerInfo;
import com.belbelio.text.IFormattedMessage;

import java.util.List;

/**
 * Holds server info, client infos and heap info as passed to the constructor. Activity and the
 * implementation string are read from state on every call, so they can change after construction.
 */
public class SemihostingInfo
implements ISemihostingInfo {

	ISemihostingServerInfo serverInfo;
	List<ISemihostingClientInfo> clientInfos;
	private final ISemihostingState state;
	private final ISemihostingHeapInfo heapInfo;

	
	public SemihostingInfo(ISemihostingState state, ISemihostingServerInfo serverInfo, List<ISemihostingClientInfo> clientInfos, ISemihostingHeapInfo heapInfo) {
		this.serverInfo = serverInfo;
		this.clientInfos = clientInfos;
		this.state = state;
		this.heapInfo = heapInfo;
	}
	/**
	 * @return <code>true</code> if semihosting support is active
	 */
	public boolean isSemihostingActive() {
		// Reflects the state at call time, not at construction.
		return state.isEnabled();
	}

	/**
	 * @return the semi-hosting implementation string
	 */
	public IFormattedMessage getSemihostingImplementationString() throws DebugException{ 
		return state.getSemihostingImplementationString();
	}

	/**
	 * @return a list of information about all connected semi-hosting
	 *         clients
	 */
	public List<ISemihostingClientInfo> getSemihostingClientInfos() {
		// Returns the list passed to the constructor, not a copy.
		return clientInfos;
	}

	/**
	 * @return information about the active semi-hosting server
	 */
	public ISemihostingServerInfo getSemihostingServerInfo() {
		return serverInfo;
	}
	/**
	 * @return the semi-hosting heap and stack information
	 */
	public ISemihostingHeapInfo getSemihostingHeapInfo() {
		return heapInfo;
	}
}
