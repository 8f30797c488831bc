/*
 * Turns one wrapped STM object into event rows when its data is shown as numeric values rather
 * than text. createRows checks the object's type: a data payload of 4, 8, 16, 32 or 64 is cut into
 * STMDataRow rows, each covering a run of element indices. Any other object becomes a single
 * STMRow whose getData formats it by type. Every row from one call keeps the same wrapper, so all
 * of them report the same object, timestamp and buffer position.
 */
package com.belbelio.debug.trace.events.stm;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData16;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData32;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData4;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData64;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData8;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMDecodeError;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMDecodeException;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMObject;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMTime;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMTrig;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMUser;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMXSync;
import com.belbelio.debug.trace.events.IEventRow;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * Basic row implementation based on a {@link com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMObject}.
 */
public class STMRow extends IEventRow {

	/**
	 * Creates and returns list of rows, each holding up to 'numBytes' data elements.
	 * The same STMObjectWrapper is referenced by all returned rows.
	 * 
	 * @param wrapper The STM object wrapper.
	 * @param numBytes The number of data elements to include in a row.
	 * @return List of rows for the supplied wrapper.
	 */
	public static List<IEventRow> createRows(STMObjectWrapper wrapper, int numBytes) {
		STMObject object = wrapper.mObject;
		ArrayList<IEventRow> result = new ArrayList<IEventRow>();
		
		// A wrapper with no object yields null, not an empty list.
		if (object == null) {
			return null;
		}
		
		// An STMData subtype not matched below adds nothing, leaving the result empty.
		if (object instanceof STMData) {
			if (object instanceof STMData4) {
				result.addAll(makeData4Rows(wrapper, numBytes));
			} else if (object instanceof STMData8) {
				result.addAll(makeData8Rows(wrapper, numBytes));
			} else if (object instanceof STMData16) {
				result.addAll(makeData16Rows(wrapper, numBytes));
			} else if (object instanceof STMData32) {
				result.addAll(makeData32Rows(wrapper, numBytes));
			} else if (object instanceof STMData64) {
				result.addAll(makeData64Rows(wrapper, numBytes));			
			}
		} else  {			
			// Triggers, syncs, times, user packets, decode errors and any other non-data object
			// map to exactly one row, whose text comes from getData.
			result.add(new STMRow(wrapper));
		}
		
		return result;
	}

	/**
	 * Splits the payload into consecutive windows of numBytes elements, the last possibly shorter.
	 * With 10 elements and numBytes 4, rows start at 0, 4 and 8 with counts 4, 4 and 2. An empty
	 * array gives no rows. numBytes must be positive for dataPos to advance, and the factory
	 * raises it to at least 1.
	 */
	private static List<STMRow> makeData4Rows(STMObjectWrapper wrapper, int numBytes) {
		STMObject object = wrapper.mObject;
		STMData4 data = (STMData4)object;
		ArrayList<STMRow> result = new ArrayList<STMRow>();
		byte[] bytes = data.getData();
		
		int dataPos = 0;
		int numData = bytes.length;
		// Element count per row, which is also the step between row start indices.
		int numHexChars = numBytes;
		
		STMRow row = null;
		
		while (dataPos < numData) {
			row = new STMDataRow(wrapper, dataPos, Math.min(numHexChars, numData - dataPos));
			result.add(row);
			dataPos += numHexChars;
		}

		return result;
	}

	/**
	 * Same windowing as makeData4Rows, over an STMData8 byte array.
	 */
	private static List<STMRow> makeData8Rows(STMObjectWrapper wrapper, int numBytes) {
		STMObject object = wrapper.mObject;
		STMData8 data = (STMData8)object;
		ArrayList<STMRow> result = new ArrayList<STMRow>();
		byte[] bytes = data.getData();
		
		int dataPos = 0;
		int numData = bytes.length;
		int numHexChars = numBytes;
		
		STMRow row = null;
		
		while (dataPos < numData) {
			row = new STMDataRow(wrapper, dataPos, Math.min(numHexChars, numData - dataPos));
			result.add(row);
			dataPos += numHexChars;
		}

		return result;
	}
	
	/**
	 * Same windowing over an int array; start positions and counts are array elements, not bytes.
	 */
	private static List<STMRow> makeData16Rows(STMObjectWrapper wrapper, int numBytes) {
		STMObject object = wrapper.mObject;
		STMData16 data = (STMData16)object;
		ArrayList<STMRow> result = new ArrayList<STMRow>();
		int[] intData = data.getData();
		
		int dataPos = 0;
		int numData = intData.length;
		int numHexChars = numBytes;
		
		STMRow row = null;
		
		while (dataPos < numData) {
			row = new STMDataRow(wrapper, dataPos, Math.min(numHexChars, numData - dataPos));
			result.add(row);
			dataPos += numHexChars;
		}

		return result;	
	}
	
	/**
	 * Same windowing over an STMData32 int array.
	 */
	private static List<STMRow> makeData32Rows(STMObjectWrapper wrapper, int numBytes) {
		STMObject object = wrapper.mObject;
		STMData32 data = (STMData32)object;
		ArrayList<STMRow> result = new ArrayList<STMRow>();
		int[] intData = data.getData();
		
		int dataPos = 0;
		int numData = intData.length;
		int numHexChars = numBytes;
		
		STMRow row = null;
		
		while (dataPos < numData) {
			row = new STMDataRow(wrapper, dataPos, Math.min(numHexChars, numData - dataPos));
			result.add(row);
			dataPos += numHexChars;
		}

		return result;
	}	

	/**
	 * Same windowing over an STMData64 long array.
	 */
	private static List<STMRow> makeData64Rows(STMObjectWrapper wrapper, int numBytes) {
		STMObject object = wrapper.mObject;
		STMData64 data = (STMData64)object;
		ArrayList<STMRow> result = new ArrayList<STMRow>();
		long[] longData = data.getData();
		
		int dataPos = 0;
		int numData = longData.length;
		int numHexChars = numBytes;
		
		STMRow row = null;
		
		while (dataPos < numData) {
			row = new STMDataRow(wrapper, dataPos, Math.min(numHexChars, numData - dataPos));
			result.add(row);
			dataPos += numHexChars;
		}

		return result;
	}
	
	/**
	 * Shared with every other row built from the same object.
	 */
	private STMObjectWrapper mWrapper;
	
	/**
	 * Protected constructor, clients use createRows() to obtain new rows.
	 * @param wrapper The STM object wrapper.
	 */
	protected STMRow(STMObjectWrapper wrapper) {
		super();
		this.mWrapper = wrapper;
	}
	
	/**
	 * Always returns null.
	 */
	@Override
	public String getMaster() {
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public String getChannel() {
		return null;
	}

	/**
	 * Always returns null.
	 */	
	@Override
	public String getSize() {
		return null;
	}
	
	/**
	 * Text is chosen by object type. A decode error gives its exception message, or nothing when
	 * there is no exception. A trigger gives its ID as two hex digits, such as 0x05. A sync gives
	 * the localised sync label, a space and its ID. A time object gives its toString, and a user
	 * packet gives the localised user label. Any other type yields an empty string.
	 */
	@Override
	public String getData() {
		STMObject object = mWrapper.mObject;
		
		StringBuilder builder = new StringBuilder();
		
		if (object instanceof STMDecodeError) {

			STMDecodeException sde = ((STMDecodeError)object).getSTMDecodeException();

			if (sde != null) {
				builder.append(sde.getMessage());
			}
			
		} else if (object instanceof STMTrig) {
			formatByte(builder, "0x%02X", ((STMTrig)object).getTrigID());
		} else if (object instanceof STMXSync) {
			builder.append(Messages.SYNC.getLocalisedValue()).append(" ");
			formatByte(builder, "0x%02X", ((STMXSync)object).getXsyncID());
		} else if (object instanceof STMTime) {
			builder.append(object.toString());
		} else if (object instanceof STMUser) {
			builder.append(Messages.USER.getLocalisedValue());
		}
		
		return builder.toString();
	}
	
	/**
	 * With format 0x%02X a byte of -1 prints as 0xFF, because Formatter treats a byte as unsigned
	 * for hex. Closing the Formatter leaves the StringBuilder untouched, since a StringBuilder is
	 * not Closeable, so the text stays in the caller's builder.
	 */
	protected static void formatByte(StringBuilder builder, String format, byte value) {
		try (Formatter formatter = new Formatter(builder)) {
			formatter.format(format, value);
		}
	}
	
	/**
	 * The wrapper's timestamp may come from an earlier packet. The result is 0 when none has been
	 * seen.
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
	 * Every row of one object reports that object's buffer position.
	 */
	@Override
	public long getBufferPosition() {
		return mWrapper.mObject.getBufferPosition();
	}

	@Override
	public String getComparator() {
		return "";
	}
}
