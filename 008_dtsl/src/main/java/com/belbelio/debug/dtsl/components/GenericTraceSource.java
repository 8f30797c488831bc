package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;

/**
 * A trace source that is not expected to do anything interesting. It offers no
 * functionality over and above ConnectableTraceSource.
 */
@Deprecated
public class GenericTraceSource extends ConnectableTraceSource {

	/**
	 * 
	 * @param configuration
	 *            The configuration in which the device group exists.
	 * @param deviceNo
	 *            The index of the device in the chain/group.
	 * @param streamID
	 *            The stream ID associated with the trace source.
	 * @param name
	 *            A name to allow the component to be identified in API calls and
	 *            user interfaces.
	 * @throws DTSLException
	 *             Generated if the init method fails.
	 */
	public GenericTraceSource(IConfiguration configuration, int deviceNo, int streamID, String name) throws DTSLException {
		// Encoding type and display name are left to the ConnectableTraceSource defaults. Only
		// these four arguments are forwarded.
		super(configuration, deviceNo, streamID, name);
	}

	/**
	 * 
	 * @param configuration
	 *            The configuration in which the device group exists.
	 * @param deviceNo
	 *            The index of the device in the chain/group.
	 * @param streamID
	 *            The stream ID associated with the trace source.
	 * @param name
	 *            A name to allow the component to be identified in API calls and
	 *            user interfaces.
	 * @param encodingType
	 *            The type of encoding used by the trace source.
	 * @param encodingDisplayName
	 *            The desired display name of the encoding.
	 * @throws DTSLException
	 *             Generated if the init method fails.
	 */
	public GenericTraceSource(IConfiguration configuration, int deviceNo, int streamID, String name,
			ITraceSource.TraceSourceEncodingType encodingType, String encodingDisplayName) throws DTSLException {
		// Forwards encoding type and display name unchanged. The class holds no state of its own,
		// so both constructors are pure pass-through.
		super(configuration, deviceNo, streamID, name, encodingType, encodingDisplayName);
	}
}
