package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

/**
 * Represents a decoded STM XSync packet.
 *
 */
public class STMXSync extends STMObject {
	private byte xsyncID;
	
	/**
	 * Construct an STMXSync packet object with the specified XSync ID and without a timestamp.
	 * @param xsyncID ID carried in the XSync packet.
	 */
	public STMXSync(byte xsyncID) {
		// The ID is kept as a signed byte; mask with & 0xFF to read it as 0 to 255.
		this.xsyncID = xsyncID;
	}

	/**
	 * Construct an STMXSync packet object with the specified XSync ID and timestamp.
	 * @param xsyncID The ID carried in the XSync packet.
	 * @param ts Timestamp associated with this XSync packet.
	 */
	public STMXSync(byte xsyncID, STMTimestamp ts) {
		super(ts);
		this.xsyncID = xsyncID;
	}

	/**
	 * 
	 * @return The XSync ID stored in the STMXSync packet.
	 */
	public byte getXsyncID() {
		return xsyncID;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(128);
		str.append("XSYNC: ID=0x"); //$NON-NLS-1$
		// Masking stops sign extension: an ID of 0xFF (byte -1) prints as ff, not ffffffff.
		str.append(Integer.toHexString(xsyncID & 0xFF));
		if (null!=getTimestamp()) {
			str.append(", TS="); //$NON-NLS-1$
			str.append(getTimestamp().toString());
		}
		return str.toString();
	}
}
