package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.trace.StreamingTraceMode;
import com.belbelio.rddi.IStreamingTrace;
import com.belbelio.rddi.RDDIException;

import java.nio.ByteBuffer;

/**
 * Component representing a DSTREAM trace capture pipeline from an
 * HSSTP-attached device to a sink buffer
 * 
 */
public class DSTREAMHTSinkBufferStreamingTraceCapture extends DSTREAMSTAuxProbeSinkBufferStreamingTraceCapture {
	
	private static final int STREAMING_TRACE_INIT_PORT_TRANSACTION_CODE = 0;
	private static final int STREAMING_TRACE_GET_DSTREAM_STATUS_TRANSACTION_CODE = 1;
	private static final int STATUS_FPGA_READY_BIT = (1 << 28);
	private static final int STATUS_LINK_UP_BIT = (1 << 29);
	/**
	 * Both bits must be set for isProbeLinkUp to return true; either bit alone gives false.
	 */
	private static final int FPGA_READY_AND_LINK_UP = STATUS_FPGA_READY_BIT | STATUS_LINK_UP_BIT;

	private final IStreamingTrace streamingTrace;

	/**
	 * Construct a streaming trace capture object.  
	 * @param configuration the configuration that owns the component
	 * @param name the name of the component
	 * @param bufferSize the size of the sink buffer to use
	 * @throws DTSLException if the component cannot be created
	 */
	public DSTREAMHTSinkBufferStreamingTraceCapture(IConfiguration configuration, String name, long bufferSize) throws DTSLException {
		super(configuration, name, bufferSize, StreamingTraceMode.DSTREAM2_HSSTP_STORED);

		streamingTrace = configuration.getRDDI().getStreamingTrace();
	}

	@Override
	public boolean captureIsViaTpiuOrEts() {
		return true;
	}

	@Override
	public void postConnect() throws DTSLException {
		try {
			byte transactionData[] = new byte[1];
			transactionData[0] = STREAMING_TRACE_INIT_PORT_TRANSACTION_CODE;
			
			// The reply buffer and count are not read. Any RDDI failure here makes postConnect
			// throw.
			streamingTrace.transaction(m_SinkIndex, transactionData, new byte[4], new int[1]);
		} catch (RDDIException e) {
			throw new DTSLException(Messages.STREAMING_TRACE_INIT_PORT_FAILED, e);
		}
	}

	/**
	 * Asks the probe for its 4-byte status word and reports whether the FPGA is ready and the link
	 * is up.
	 */
	public boolean isProbeLinkUp() throws DTSLException {
		int dstreamStatus;
		try {
			byte transactionData[] = new byte[1];
			transactionData[0] = STREAMING_TRACE_GET_DSTREAM_STATUS_TRANSACTION_CODE;

			byte returnedData[] = new byte[4];
			int returnedBytes[] = new int[1];
			streamingTrace.transaction(m_SinkIndex, transactionData, returnedData, returnedBytes);

			// Only an exact 4-byte reply is accepted. Anything shorter or longer throws instead of
			// decoding a partial word.
			if (returnedBytes[0] != 4) {
				throw new DTSLException(Messages.STREAMING_TRACE_BAD_DSTREAM_STATUS.format(returnedBytes[0]));
			}

			ByteBuffer bb = ByteBuffer.wrap(returnedData);

			// ByteBuffer reads big-endian by default, so bits 28 and 29 come from returnedData[0].
			// For example, bytes 0x30,0,0,0 give 0x30000000, which has both bits set.
			dstreamStatus = bb.getInt();
		} catch (RDDIException e) {
			throw new DTSLException(Messages.STREAMING_TRACE_GET_DSTREAM_STATUS_FAILED, e);
		}

		// status word bit 28 indicates the FPGA is ready
		// status word bit 29 indicates the link is up
		if ((dstreamStatus & FPGA_READY_AND_LINK_UP) == FPGA_READY_AND_LINK_UP) {
			return true;
		}

		return false;
	}
}
