package com.belbelio.debug.dtsl.decoders.stm;

/**
 * This exception is unchecked, so callers need not declare it. Its Cause enum is separate from
 * Throwable's cause.
 */
public class STMParseException extends RuntimeException {

	/**
	 * Serial Version UID for a Serializable class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Cause of the parse exception
	 */
	private Cause cause;

	/**
	 * Cause of the failure
	 */
	public enum Cause {

		/**
		 * Not enough data to continue.
		 */
		OutOfData,

		/**
		 * Packet Type Value not recognized
		 */
		UnknownPacketType,

		/**
		 *  Packet Type known, but not all required fields could be decoded.
		 */
		MalformedPacket,

		/**
		 * Packet too long to be valid
		 */
		PacketTooLong,

		/**
		 * Version not supported by this software.
		 */
		UnsupportedProtocolVersion,

		/**
		 * Version Error packet contained timestamped data prior to a valid version
		 * having been determined.
		 */
		TimestampPriorToVersion,

		/**
		 * Timestamp in current context unable to be decoded.
		 */
		BadTimestamp,

		/**
		 * A 64-bit data packet occurred, which is not supported.
		 */
		Unsupported64BitDataPacket
	}

	/**
	 * STM Parse Exception with cause code
	 * @param cause the cause code of this fault
	 */
	public STMParseException(Cause cause) {
		// No message or throwable cause is passed up. The text comes from the getMessage override.
		this.cause = cause;
	}

	/**
	 * Return this fault's cause code
	 * @return this fault's cause code
	 */
	public Cause getCauseCode() {
		// This is named apart from Throwable.getCause(), which returns a Throwable and is never
		// set here.
		return cause;
	}

	/**
	 * Return the error message associated with this fault.
	 */
	@Override
	public String getMessage() {
		String errStr = "";
		// The cause must be non-null, because switching on a null enum throws
		// NullPointerException. The text is looked up again on every call.
		switch(cause) {
			case OutOfData:
				errStr += Messages.getString("STMParseException.OutOfData"); //$NON-NLS-1$
				break;
			case UnknownPacketType:
				errStr += Messages.getString("STMParseException.UnknownPacketType"); //$NON-NLS-1$
				break;
			case MalformedPacket:
				errStr += Messages.getString("STMParseException.MalformedPacket"); //$NON-NLS-1$
				break;
			case PacketTooLong:
				errStr += Messages.getString("STMParseException.PacketTooLong"); //$NON-NLS-1$
				break;
			case UnsupportedProtocolVersion:
				errStr += Messages.getString("STMParseException.UnsupportedProtocolVersion"); //$NON-NLS-1$
				break;
			case TimestampPriorToVersion:	
				errStr += Messages.getString("STMParseException.TimestampPriorToVersion"); //$NON-NLS-1$
				break;
			case BadTimestamp:
				errStr += Messages.getString("STMParseException.BadTimestamp"); //$NON-NLS-1$
				break;
			case Unsupported64BitDataPacket:
				errStr += Messages.getString("STMParseException.Unsupported64BitDataPacket"); //$NON-NLS-1$
				break;
			// This is reached only by a Cause constant that has no case above.
			default:
				errStr += Messages.getString("STMParseException.UnknownCause"); //$NON-NLS-1$
				break;
		}

		return errStr;
	}

}
