package com.belbelio.debug.dtsl.decoders.stm.stmobjects;

import com.belbelio.debug.dtsl.decoders.stm.stpprotocol.NibbleData;

/**
 * Represents a decoded STM User packet.
 *
 */
public class STMUser extends STMObject {
	/**
	 * The data reference is stored as given, not copied; the same holds in both constructors.
	 */
	private NibbleData data;
	
	/**
	 * Construct an STMUser packet object with the given data and without a timestamp.
	 * @param data The Data carried in the user packet.
	 */
	public STMUser(NibbleData data) {
		this.data = data;
	}

	/**
	 * Construct an STMUser packet object with the given data and timestamp.
	 * @param data The Data carried in the User packet.
	 * @param ts Timestamp associated with this user packet.
	 */
	public STMUser(NibbleData data, STMTimestamp ts) {
		super(ts);
		this.data = data;
	}

	/**
	 * 
	 * @return The data stored in the User packet.
	 */
	public NibbleData getData() {
		return data;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(128);
		str.append("USER: Data="); //$NON-NLS-1$
		// data must be non-null here; the TS suffix is added only when getTimestamp returns a
		// value.
		str.append(data.toString());
		if (null!=getTimestamp()) {
			str.append(", TS="); //$NON-NLS-1$
			str.append(getTimestamp().toString());
		}
		return str.toString();
	}
}
