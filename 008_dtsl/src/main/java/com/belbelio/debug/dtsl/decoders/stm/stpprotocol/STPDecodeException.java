package com.belbelio.debug.dtsl.decoders.stm.stpprotocol;

/**
 * Thrown on detection of a protocol error when decoding STM trace stream.
 *
 */
public class STPDecodeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * Each value needs a matching case and message key in getMessage.
	 */
	public enum Cause {
		OutOfData,
		UnknownPacketType,
		MalformedPacket,
		PacketTooLong,
		UnsupportedProtocolVersion,
		TimestampPriorToVersion,
		BadTimestamp,
		InternalBufferOverflow,
		BadAsyncPacket
	}
	private Cause cause;
	private byte[] packetContent;
	private int packetNibbleLength;
	
	public STPDecodeException(Cause cause) {
		this.cause = cause;
		packetContent = null;
		packetNibbleLength = 0;
	}

	/**
	 * Set content of packet meant to be decoded when error occurred.
	 * Add text dump of this data when making the exception message.
	 * @param data : array of packed nibble bytes
	 * @param nLen : number of nibbles in the data array
	 */
	public void setPacketContent(byte[] data, int nLen) {
		// Cloned so the dump shows the packet as it was at failure even if the caller reuses its
		// buffer; data must be non-null.
		packetContent = data.clone();
		packetNibbleLength = nLen;
	}

	/**
	 * 
	 * @return ID code describing cause for the exception.
	 */
	public Cause getCauseCode() {
		// Named getCauseCode because Throwable.getCause returns a Throwable and cannot be
		// overridden with this type.
		return (cause);
	}

	/**
	 * @return Text message describing the cause of the exception
	 */
	@Override
	public String getMessage() {
		String errStr = ""; //$NON-NLS-1$

		// Text is looked up on every call; the default branch is reached only by a Cause value
		// lacking its own case.
		switch (cause) {
		case OutOfData: errStr += Messages.getString("STPDecodeException.OutOfData"); break; //$NON-NLS-1$
		case UnknownPacketType: errStr += Messages.getString("STPDecodeException.UnknownPacketType"); break; //$NON-NLS-1$
		case MalformedPacket: errStr += Messages.getString("STPDecodeException.MalformedPacket"); break; //$NON-NLS-1$
		case PacketTooLong: errStr += Messages.getString("STPDecodeException.PacketTooLong"); break;  //$NON-NLS-1$
		case UnsupportedProtocolVersion: errStr += Messages.getString("STPDecodeException.UnsupportedProtocolVersion"); break;  //$NON-NLS-1$
		case TimestampPriorToVersion: errStr += Messages.getString("STPDecodeException.TimestampPriorToVersion"); break;  //$NON-NLS-1$
		case BadTimestamp: errStr += Messages.getString("STPDecodeException.BadTimestamp"); break; //$NON-NLS-1$
		case InternalBufferOverflow: errStr += Messages.getString("STPDecodeException.InternalBufferOverflow"); break;
		case BadAsyncPacket: errStr += Messages.getString("STPDecodeException.BadAsyncPacket"); break;
		default: errStr += Messages.getString("STPDecodeException.UnknownCause"); break;  //$NON-NLS-1$
		}
		
		// data dump
		if (packetContent != null) {
			STPNibbleQueue nq = new STPNibbleQueue();
			nq.appendData(packetContent, packetNibbleLength);
			errStr += " : " + nq.toString();  //$NON-NLS-1$
		}
		
		return errStr;
	}
}
