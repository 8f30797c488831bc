/*
 * Models decoded data-trace records. DataAddress holds an address trimmed to its valid bits, with
 * key, index and buffer-position fields. DataValue holds a traced value and its width. The sync
 * markers carry an optional sync number and a merge index that is set after construction. Each
 * record's display text is built once, in its constructor, by static helpers whose result is
 * passed to the superclass, so those helpers work only from their arguments. Every record here
 * reports the data-trace message type.
 */
package com.belbelio.debug.trace.decode;

public class TraceRecordDataTrace extends TraceMessageRecord
{
	enum Endian
	{
		LITTLE,
		BIG
	};
	
	public static class DataAddress extends TraceRecordDataTrace
	{
		private final long mDataAddress;
		private final byte mDataAddressSize;
		private final byte mValidBits;
		private final Endian mEndianness;
		private final int mP0Key;
		private final int mP1Key;
		private final int mAccessIndex;
		private final long mApproximateBufferLocation;

		@Override
		public String toString()
		{
			return String.format("0x%016x (%2d bits) %6s p0key=%3d, p1key = %3d, index=%2d", mDataAddress, this.getDataAddressSize(), mEndianness, mP0Key, mP1Key, mAccessIndex);
		}
		
		@Override
		protected String getMessageText()
		{
			return super.getMessageText();
		}
		
		public int getP0Key()
		{
			return mP0Key;
		}
		
		public int getP1Key()
		{
			return mP1Key;
		}
		
		public long getDataAddress()
		{
			return mDataAddress;
		}
		
		public Endian getEndianness()
		{
			return mEndianness;
		}
		
		public int getAccessIndex()
		{
			return mAccessIndex;
		}
		
		public long getApproximateBufferLocation()
		{
			return mApproximateBufferLocation;
		}
		
		/**
		 * Builds a record with no address. The null endianness makes hasDataAddress false and
		 * selects the no-address text, and a size and valid-bit count of zero keep
		 * isPartialAddress false.
		 */
		public DataAddress(int p0Key, int p1Key, int accessIndex, long approximateBufferLocation)
		{
			this(0, 0, 0, null, p0Key, p1Key, accessIndex, approximateBufferLocation);
		}
		
		/**
		 * @param dataAddressSize size of data address. Valid values are 0, 32 and 64.
		 * @param validBits The number of valid bits in the address
		 */
		public DataAddress(long dataAddress, int dataAddressSize, int validBits, Endian endianness, int p0Key, int p1Key, int accessIndex, long approximateBufferLocation)
		{
			// The text is built from the trimmed address before the asserts run, because the
			// super call must come first; the asserts only run when assertions are enabled.
			super(formatAddress(trimAddress(dataAddress, validBits), dataAddressSize, validBits, endianness));
			
			assert((dataAddressSize == 0) || (dataAddressSize == 32) || dataAddressSize == 64);
			assert(validBits <= dataAddressSize);
			assert(validBits >= 0);
			
			// The trim is repeated because the value computed for the super call is not kept; it
			// depends only on its arguments, so both results match.
			mDataAddress = trimAddress(dataAddress, validBits);
			mDataAddressSize = (byte) dataAddressSize;
			mValidBits = (byte) validBits;
			mEndianness = endianness;
			
			mP0Key = p0Key;
			mP1Key = p1Key;
			mAccessIndex = accessIndex;
			mApproximateBufferLocation = approximateBufferLocation;
		}
		
		private static long trimAddress(long dataAddress, int validBits)
		{
			// Zero valid bits means no part of the address is known, so 0 is stored.
			if (validBits == 0)
				return 0;
			
			// Java uses only the low six bits of a long shift count, so -1L << 64 equals -1L and
			// the mask below would clear every bit. This return keeps a full 64-bit address
			// unchanged.
			if (validBits == 64)
				return dataAddress;
			
			// Keeps the low validBits bits: for 12 bits the mask is ~(-1L << 12) = 0xFFF, so
			// 0x12345 becomes 0x345.
			long mask = (-1L << validBits);
			mask = ~mask;
			return dataAddress & mask;
		}

		/**
		 * Returns a copy of this object, without the P1 key and access index
		 */
		public DataAddress makeCopy()
		{
			// Resets the P1 key to -1 and the access index to 0 and keeps the other fields.
			// Re-trimming the already trimmed address leaves it unchanged.
			return new DataAddress(mDataAddress, mDataAddressSize, mValidBits, mEndianness, mP0Key, -1, 0, mApproximateBufferLocation);
		}

		public boolean hasDataAddress()
		{
			// Endianness is null only for records built by the four-argument constructor.
			if (mEndianness != null)
				return true;
			
			return false;
		}

		public boolean isPartialAddress()
		{
			if (mValidBits != mDataAddressSize)
				return true;
			
			return false;
		}

		private static String formatAddress(long dataAddress, int dataAddressSize, int validBits, Endian endianness)
		{
			if ((endianness == null) || (dataAddressSize == 0))
			{
				return Messages.NO_ADDRESS.getLocalisedValue();
			}
			
			// Example for a 32-bit size, 12 valid bits and value 0x345: digits is 8, and
			// validDigits rounds up to 3. The substring keeps 345 and five question marks are
			// prefixed, giving 0x?????345 (12 bits) inside the partial-address message.
			String out = String.format("%016X", dataAddress);
			int digits = dataAddressSize/4;
			int validDigits = (validBits + 3)/4;
			
			out = out.substring(16-validDigits); // chop off leading zeros if not needed.
			
			int qMarks = digits-validDigits;
			// One question mark is added for each hex digit of the declared size that has no valid
			// bits. With the asserted ranges, qMarks lies between 0 and 16.
			out = "????????????????".substring(16-qMarks) + out;
			out = "0x"+out;
				
			if (validBits < dataAddressSize)
			{
				out += String.format(" (%d bits)", validBits);
				out = String.format(Messages.DATA_ADDRESS_PARTIAL.getLocalisedValue(), out);
			}
			else
			{
				out = String.format(Messages.DATA_ADDRESS.getLocalisedValue(), out);
			}
			
			if (endianness == Endian.BIG)
				out += " (BE)";
			
			return out;
		}

		public int getDataAddressSize()
		{
			return mDataAddressSize;
		}
	}
	
	public static class DataValue extends TraceRecordDataTrace
	{
		private final long mData;
		private final int mDataValueSize;
		private final int mP1Key;
		private final long mApproximateBufferLocation;
		
		
		public DataValue(long data, int p1Key, int dataValueSize, long approximateBufferLocation)
		{
			// Unlike the other constructors, this text uses its own format with the P1 key instead
			// of the localised data-value message with an access index.
			super(String.format("data = %s, p1Key = %d", formatData(data, dataValueSize), p1Key));
			mApproximateBufferLocation = approximateBufferLocation;
			mData = data;
			mP1Key = p1Key;
			mDataValueSize = dataValueSize;
		}
		
		
		/**
		 * Records an access whose value was not traced: the value and size are 0, and the P1 key
		 * is -1.
		 */
		public DataValue(int accessIndex, long approximateBufferLocation)
		{
			super(String.format(Messages.DATA_VALUE.getLocalisedValue(), accessIndex, Messages.NOT_TRACED.getLocalisedValue()));
			mApproximateBufferLocation = approximateBufferLocation;
			mData = 0;
			mP1Key = -1;
			mDataValueSize = 0;
		}

		
		/**
		 * Construct a DataValue with a new access index from an existing one.
		 */
		public DataValue(int calculateAccessIndex, DataValue dataValue)
		{
			// Reads the source's private fields directly, which Java allows within the same class.
			// Only the access index shown in the text changes.
			super(String.format(Messages.DATA_VALUE.getLocalisedValue(), calculateAccessIndex, formatData(dataValue.mData, dataValue.mDataValueSize)));
			mApproximateBufferLocation = dataValue.getApproximateBufferLocation();
			mData = dataValue.mData;
			mP1Key = dataValue.mP1Key;
			mDataValueSize = dataValue.mDataValueSize;
		}


		/**
		 * The int is sign-extended into mData, so -1 is stored as -1L. The size of 32 makes the
		 * text show only the low 32 bits, 0xFFFFFFFF.
		 */
		public DataValue(int dataValue, int accessIndex, long approximateBufferLocation)
		{
			super(String.format(Messages.DATA_VALUE.getLocalisedValue(), accessIndex, formatData(dataValue, 32)));
			mApproximateBufferLocation = approximateBufferLocation;
			mData = dataValue;
			mP1Key = -1;
			mDataValueSize = 32;
		}
		
		@Override
		protected String getMessageText()
		{
			return super.getMessageText();
		}

		private static String formatData(long data, int size)
		{
			// The mask keeps a sign-extended negative value to eight hex digits; any other size
			// prints all sixteen digits.
			if (size == 32)
				return String.format("0x%08X", data & 0xffffffffL);
			else
				return String.format("0x%016X", data);
		}

		public long getData()
		{
			return mData;
		}

		public int getP1Key()
		{
			return mP1Key;
		}

		public int getDataValueSize()
		{
			return mDataValueSize;
		}


		public long getApproximateBufferLocation()
		{
			return mApproximateBufferLocation;
		}
	}

	
	
	public static abstract class DataSyncMarker extends TraceRecordDataTrace
	{
		/**
		 * Stays -1 until setMergeIndex is called.
		 */
		private int mMergeIndex = -1;


		public DataSyncMarker(String text)
		{
			super(text);
		}
		/**
		 * Set the merge index
		 */
		public void setMergeIndex(int mergeIndex)
		{
			mMergeIndex = mergeIndex;
		}


		public int getMergeIndex()
		{
			return mMergeIndex;
		}

		@Override
		public String toString()
		{
			return super.toString() + " Merge Index = " + mMergeIndex;
		}
		
		abstract int getSyncNumber();
	}

	public static class NumberedSyncMarker extends DataSyncMarker
	{
		private final int mSyncNumber;

		
		public NumberedSyncMarker(int syncNumber)
		{
			super(Messages.DATA_SYNC_MARKER.getLocalisedValue() + " " + syncNumber);
			mSyncNumber = syncNumber;
		}

		
		@Override
		public int getSyncNumber()
		{
			return mSyncNumber;
		}

		
		@Override
		public boolean isDuplicate(TraceRecord t, boolean mergeP0AccessRecord)
		{
			// A numbered marker is never reported as a duplicate, whatever the merge flag.
			return false; // no merging.
		}
	}

	public static class UnNumberedSyncMarker extends DataSyncMarker
	{
		public UnNumberedSyncMarker()
		{
			super(Messages.DATA_SYNC_MARKER.getLocalisedValue());
		}

		@Override
		public boolean isDuplicate(TraceRecord t, boolean mergeP0AccessRecord)
		{
			return false; // no merging.
		}

		@Override
		int getSyncNumber()
		{
			return -1;
		}
	}
	
	
	public TraceRecordDataTrace(String text)
	{
		super(text);
		// Records built with the single-argument constructor are never empty.
		mEmpty = false;
	}
	
	
	public TraceRecordDataTrace(String text, boolean empty)
	{
		super(text);
		mEmpty = empty;
	}


	static final boolean DEBUG = false;
	private final boolean mEmpty;
	
	
	@Override
	public MessageType getMessageType()
	{
		return MessageType.DATA_TRACE;
	}
	
	
	public boolean isEmpty()
	{
		return mEmpty;
	}


	@Override
	public String getRecordTypeString()
	{
		return Messages.RECORD_TYPE_TITLE_8.getLocalisedValue();
	}
}
