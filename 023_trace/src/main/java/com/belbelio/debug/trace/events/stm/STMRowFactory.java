/*
 * Receives decoded STM objects one at a time and forwards them as event rows to a receiver. write
 * remembers the newest timestamp seen and wraps each non-null object with it. It then picks
 * numeric rows (STMRow) or text rows (STMTextRow) from the port encoding for the data's master and
 * channel. Rows are only delivered after setEventRowReceiver has supplied a receiver, and clear
 * drops the remembered timestamp.
 */
package com.belbelio.debug.trace.events.stm;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.ISTMObjectReceiver;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMNull;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMObject;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMSource;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMTimestamp;
import com.belbelio.debug.trace.events.IEventRow;
import com.belbelio.debug.trace.events.PortEncodingTableSTM;
import com.belbelio.debug.trace.events.itm.IEventRowReceiver;

import java.io.IOException;
import java.util.List;

/**
 * Implements ISTMObjectReceiver to convert any STM objects it
 * receives into event rows.
 *
 */
public class STMRowFactory implements ISTMObjectReceiver {

	/**
	 * Width of one printed 32-bit value plus its separator, 11 characters; it turns a row width in
	 * characters into elements per numeric row.
	 */
	private static final int CHUNK_SIZE = "0xFFFFFFFF ".length();
	private final int mCharWidth;

	private IEventRowReceiver mReceiver;

	private PortEncodingTableSTM mPortEncodings;
	
    // Keep the timestamp from the most recent packet that
    // has a timestamp, used for correlating STMObjects
    // with timestamps.
    private volatile STMTimestamp mLastTimestamp;
	
	/**
	 * charWidth is the row width in characters handed to the row builders.
	 */
	public STMRowFactory(int charWidth, PortEncodingTableSTM portEncodings) {
		mCharWidth = charWidth;
		mPortEncodings = portEncodings;
	}
	
	/**
	 * 
	 * @param receiver The {@link IEventRowReceiver} to receive rows.
	 */
	public void setEventRowReceiver(IEventRowReceiver receiver) {
		mReceiver = receiver;
	}
	
	/**
	 * After clear, objects without their own timestamp get none until a timestamped packet
	 * arrives, and their rows report time 0.
	 */
	public void clear() {
		mLastTimestamp = null;
	}
	
	@Override
	public boolean write(STMObject object) {
		// A null object is forwarded as a null row, not dropped; only an IOException from the
		// receiver makes the result false.
		if (object == null) {
			try {
				if (mReceiver != null) {
					mReceiver.writeEventRow(null);
				}
			} catch (IOException e) {
				return false;
			}

			return true;
		}

		STMTimestamp timestamp = object.getTimestamp();
		
		// Objects without a timestamp reuse the last one seen, so their rows take the time of the
		// most recent timestamped packet.
		if (timestamp != null) {
			mLastTimestamp = timestamp;
		}

		// STMNull objects can still update the timestamp above but produce no rows.
		if (!(object instanceof STMNull)) {
			STMObjectWrapper wrapper = new STMObjectWrapper(object, mLastTimestamp);

			try {
				if (mReceiver != null) {
					for (IEventRow row : createRows(wrapper, mCharWidth)) {
						mReceiver.writeEventRow(row);
					}
				}
			} catch (IOException e) {
				// Delivery stops at the first failing row; rows already written stay written.
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Only STMData carries a source. A port marked "Binary" gets numeric rows, while "Text", any
	 * other encoding or no source falls back to text rows.
	 */
	private List<IEventRow> createRows(STMObjectWrapper wrapper, int numChars) {
		STMSource source = null;
		STMObject object = wrapper.mObject;
		
		if (object instanceof STMData) {
			source = ((STMData)object).getSource();
			
		} 
		
		if (source != null) {
			String encoding = mPortEncodings.get(source.masterID, source.channelID);
			
			if ("Binary".equals(encoding)) {
				return createDataRows(wrapper, numChars);
				
			} else if ("Text".equals(encoding)) {
				return createTextRows(wrapper, numChars);
			}
		}

		return createTextRows(wrapper, numChars);
	}

	
	private static List<IEventRow> createDataRows(STMObjectWrapper wrapper, int numChars) {
		// An 80-character width gives 80 / 11 = 7 elements per row. Widths under 11 give 0, which
		// Math.max raises to 1 so the STMRow windowing loops always advance.
		int numBytes = Math.max(1, numChars / CHUNK_SIZE);
		return STMRow.createRows(wrapper, numBytes);
	}
	
	private static List<IEventRow> createTextRows(STMObjectWrapper wrapper, int numChars) {
		return STMTextRow.createRows(wrapper, numChars);
	}
}
