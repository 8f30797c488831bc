/*
 * Builds event rows that show an STM object as text. For a data payload, createRows decodes it to
 * one string through STMHelper and splits it with TextHelper by numChars, giving one row per
 * piece. Other object types give at most one row of formatted text. Each row holds its own text
 * and the shared wrapper, from which it reads the source master and channel, the timestamp and the
 * buffer position.
 */
package com.belbelio.debug.trace.events.stm;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMDecodeError;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMDecodeException;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMObject;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMSource;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMTime;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMTrig;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMUser;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMXSync;
import com.belbelio.debug.trace.events.IEventRow;
import com.belbelio.debug.trace.events.TextHelper;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class STMTextRow extends IEventRow {

	/**
	 * Creates and returns list of rows, primarily used with STMData objects.
	 * 
	 * @param wrapper The STM object wrapper.
	 * @param numChars The number of characters to include in a row.
	 * @return List of rows for the supplied wrapper.
	 */
	public static List<IEventRow> createRows(STMObjectWrapper wrapper, int numChars) {
		STMObject object = wrapper.mObject;
		ArrayList<IEventRow> result = new ArrayList<IEventRow>();
		
		// A wrapper with no object yields null, not an empty list.
		if (object == null) {
			return null;
		}
		
		if (object instanceof STMData) {
			result.addAll(makeDataRows(wrapper, numChars));
		} else if (object instanceof STMDecodeError) {
			// A decode error without an exception gives no row at all, whereas STMRow gives one
			// row with empty text.
			STMDecodeException sde = ((STMDecodeError)object).getSTMDecodeException();

			if (sde != null) {
				result.add(new STMTextRow(wrapper, sde.getLocalizedMessage()));
			}
			
		} else if (object instanceof STMTrig) {

			StringBuilder builder = new StringBuilder();
			// Trigger IDs print as two hex digits, for example 0x05.
			formatByte(builder, "0x%02X", ((STMTrig)object).getTrigID());
			result.add(new STMTextRow(wrapper, builder.toString()));

		} else if (object instanceof STMXSync) {

			StringBuilder builder = new StringBuilder();
			builder.append(Messages.SYNC_1.getLocalisedValue()).append(" ");
			formatByte(builder, "0x%02X", ((STMXSync)object).getXsyncID());
			result.add(new STMTextRow(wrapper, builder.toString()));
			
		} else if (object instanceof STMTime) {

			result.add(new STMTextRow(wrapper, object.toString()));
			
		} else if (object instanceof STMUser) {

			result.add(new STMTextRow(wrapper, Messages.USER_1.getLocalisedValue()));
			
		}

		// Any object type not handled above yields an empty list.
		return result;
	}
	
	/**
	 * Same as STMRow.formatByte: a byte of -1 prints as 0xFF, and closing the Formatter leaves the
	 * builder's text in place.
	 */
	protected static void formatByte(StringBuilder builder, String format, byte value) {
		try (Formatter formatter = new Formatter(builder)) {
			formatter.format(format, value);
		}
	}
	
	/**
	 * All pieces share one wrapper, so every row from a payload reports the same master, channel,
	 * timestamp and buffer position.
	 */
	private static List<STMTextRow> makeDataRows(STMObjectWrapper wrapper, int numChars) {
		ArrayList<STMTextRow> result = new ArrayList<STMTextRow>();
				
		String text = STMHelper.decodeAsText(wrapper.mObject, -1);
		String[] parts = TextHelper.splitText(text, numChars);
		
		STMTextRow row = null;
		
		for(String part : parts) {
			row = new STMTextRow(wrapper, part);
			result.add(row);
		}

		return result;
	}
	
	private STMObjectWrapper mWrapper;
	/**
	 * One piece of the decoded or formatted text, set at construction and returned by getData and
	 * toString.
	 */
	private String mText;
	
	/**
	 * Protected constructor, clients use createRows() to obtain new rows.
	 * @param wrapper The STM object wrapper.
	 */
	protected STMTextRow(STMObjectWrapper wrapper, String text) {
		super();
		mWrapper = wrapper;
		mText = text;
	}
	
	/**
	 * Only a data object with a source gives a master ID, as a decimal string; everything else
	 * returns null.
	 */
	@Override
	public String getMaster() {
		STMObject object = mWrapper.mObject;
		
		if (object instanceof STMData) {
			STMSource source = ((STMData)object).getSource();
			
			if (source != null) {
				return Integer.toString(source.masterID);
			}
		}
		
		return null;
	}

	/**
	 * Same rule as getMaster, for the channel ID.
	 */
	@Override
	public String getChannel() {
		STMObject object = mWrapper.mObject;
		
		if (object instanceof STMData) {
			STMSource source = ((STMData)object).getSource();
			
			if (source != null) {
				return Integer.toString(source.channelID);
			}
		}
		
		return null;
	}
	
	/**
	 * The length of this row's text in characters, not the payload's size; a piece "abc" gives
	 * "3".
	 */
	@Override
	public String getSize() {
		return Integer.toString(mText.length());
	}
	
	@Override
	public String getData() {
		return mText;
	}
	
	/**
	 * The time of the wrapper's timestamp, possibly from an earlier packet, or 0 when none has
	 * been seen.
	 */
	@Override
	public long getTimestamp() {
		if (mWrapper.mTimestamp != null) {
			return mWrapper.mTimestamp.getTime();
		} else {
			return 0;
		}
	}
	
	/**
	 * @return The {@link STMObjectWrapper} instance for this row.
	 */
	@Override
	public Object getObject() {
		return mWrapper;
	}
	
	
	/**
	 * @return The parsed text content of the underlying STM object.
	 */
	@Override
	public String toString() {
		return mText;
	}
	
	@Override
	public long getBufferPosition() {
		return mWrapper.mObject.getBufferPosition();
	}
	
	@Override
	public String getComparator() {
		return "";
	}
	
}
