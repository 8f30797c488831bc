package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IETMTraceSource;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.events.trace.TraceDecodeStopException;

public class ETMv3DataSearcher extends DataSearcher
{
	// define max chunk size as 32Kb
	private final static long MAX_BUFFER_CHUNK = 32768;

	private ITraceCapture mTraceCapture;
	private IETMTraceSource mTraceSource;

	private long mStartAddress, mEndAddress;
	private long mStartData, mEndData;

	public ETMv3DataSearcher(long startAddress, long endAddress, long startData, long endData, IETMTraceSource traceSource, ITraceCapture traceCapture)
	{
		super();

		mStartAddress = startAddress;
		mEndAddress = endAddress;
		mStartData = startData;
		mEndData = endData;
		mTraceSource = traceSource;
		mTraceCapture = traceCapture;
	}

	/**
	 * Stands in for every instruction address: all comparisons are equal, offsets are zero,
	 * addOffset returns itself, and there is no address space.
	 */
	private final static class DummyAddress implements IAddress
	{

		public DummyAddress()
		{
		}

		@Override
		public int compareTo(IAddress o)
		{
			return 0;
		}

		@Override
		public long offsetFrom(IAddress address) throws AddressFormatException
		{
			return 0;
		}

		@Override
		public int getSizeInBits()
		{
			return 32;
		}

		@Override
		public IAddressSpace getAddressSpace()
		{
			return null;
		}

		@Override
		public long getAddress()
		{
			return 0;
		}

		@Override
		public IAddress addOffset(long offset)
		{
			return this;
		}
	}

	@Override
	public void beginSearch(final DataSearchListener listener) throws DTSLException, TraceDecodeBufferException
	{
		// offset the search ranges by Long.MIN_VALUE so that signed comparisons give unsigned ordering
		final long unsignedStartAddress = mStartAddress + Long.MIN_VALUE;
		final long unsignedEndAddress = mEndAddress + Long.MIN_VALUE;

		final long unsignedStartData = mStartData + Long.MIN_VALUE;
		final long unsignedEndData = mEndData + Long.MIN_VALUE;

		final TraceReaderDTSLSource traceReaderDTSLSource = new TraceReaderDTSLSource(0, Long.MAX_VALUE, mTraceSource.getStreamID(), new TraceCaptureAdapter(mTraceCapture),
				null, MAX_BUFFER_CHUNK);

		// dummy callbacks, instruction records are not needed for a data search.
		TraceCallbacks callbacks = new TraceCallbacks()
		{
			private IAddress mDummyAddress = new DummyAddress();
			// A single shared record is returned for every address.
			private InstructionRecord mDummyInstructionRecord = new InstructionRecord(mDummyAddress, TraceOpCode.UNKNOWN, InstructionSet.UNKNOWN);

			@Override
			public InstructionRecord getInstructionRecord64b(long address, boolean sixtyFourBit, boolean nonSecure, int exceptionLevel, InstructionSet instructionSet)
			{
				return mDummyInstructionRecord;
			}

			@Override
			public InstructionRecord getInstructionRecord(long address, boolean nonSecure, boolean hypervisorMode, InstructionSet instructionSet)
			{
				return mDummyInstructionRecord;
			}

			@Override
			public InstructionRecord getInstructionRecord(IAddress address, InstructionSet instructionSet)
			{
				return mDummyInstructionRecord;
			}
		};

		// This collector discards everything; matches are found through the collector given to
		// decodeTrace.
		TraceDecoderETM3X decoder = new TraceDecoderETM3X(callbacks, new ITraceCollector()
		{
			@Override
			public void addTraceRecord(TraceRecord record) throws TraceDecodeStopException
			{
				// do nothing
			}
		}, mTraceSource, null);

		// Slots 0-3 hold P1 keys 0-3. Slot 4 holds records with no key (-1), so a record keyed 4
		// shares that slot.
		final int numP1Keys = 5;
		final long[] adresses = new long[numP1Keys];
		final long[] positions = new long[numP1Keys];
		final long[] timestamps = new long[numP1Keys];

		decoder.decodeTrace(traceReaderDTSLSource, new ITraceCollector()
		{
			long hitCount = 0;
			long lastAddress = 0;
			long timestamp = 0;
			long time = System.currentTimeMillis();

			@Override
			public void addTraceRecord(TraceRecord record) throws TraceDecodeStopException
			{
				// Progress is reported at most every 500 ms, and only when a record arrives.
				if ((System.currentTimeMillis() - time) > 500)
				{
					time = System.currentTimeMillis();

					long approximateBufferPosition = traceReaderDTSLSource.getApproximateBufferPosition();
					listener.progress(approximateBufferPosition);
				}

				// keep the current timestamp up to date
				if (record instanceof TraceRecordTimestamp)
				{
					TraceRecordTimestamp ts = (TraceRecordTimestamp)record;
					timestamp = ts.getTimestamp();
				}
				// remember the DataAddress details for the matching data values
				else if (record instanceof TraceRecordDataTrace.DataAddress)
				{
					TraceRecordDataTrace.DataAddress addressRecord = (TraceRecordDataTrace.DataAddress)record;
					long address;
					if (addressRecord.getDataAddressSize() == 0)
					{
						// no address given, assume it follows on from the last one
						address = lastAddress + 4;
					}
					else
					{
						address = addressRecord.getDataAddress();
					}

					// record the last seen address to use when predicting.
					lastAddress = address;

					int p1key = addressRecord.getP1Key();

					// get these three references updated ready for the data value
					if (p1key == -1)
					{
						p1key = 4;
					}
					adresses[p1key] = address;
					positions[p1key] = addressRecord.getApproximateBufferLocation();
					// This is 0 until the first timestamp is seen.
					timestamps[p1key] = timestamp; // cache the current 'time' value based on the last timestamp seen
				}
				else if (record instanceof TraceRecordDataTrace.DataValue)
				{
					TraceRecordDataTrace.DataValue valueRecord = (TraceRecordDataTrace.DataValue)record;

					long value = valueRecord.getData();
					int p1key = valueRecord.getP1Key();
					if (p1key == -1)
					{
						// records without a P1 key use the last slot
						p1key = 4;
					}

					// first test the stored value is in range (use unsigned long compare as opposed to signed)
					final long unsignedValue = value + Long.MIN_VALUE;
					if (unsignedValue >= unsignedStartData && unsignedValue <= unsignedEndData)
					{
						// Slots are never cleared. A value with no earlier address for its key
						// uses address 0, and later values reuse the last address stored for their
						// key.
						long dataAddress = adresses[p1key];

						// then test the address is in range
						final long unsignedAddress = dataAddress + Long.MIN_VALUE;
						if (unsignedAddress >= unsignedStartAddress && unsignedAddress <= unsignedEndAddress)
						{
							// ok, we've found a match
							DataSearchMatch dsm = new DataSearchMatch(++hitCount, dataAddress, value, timestamps[p1key], positions[p1key]);
							listener.matchFound(dsm);
						}
					}
				}
			}
		});

		// Not called if decodeTrace throws.
		listener.done();
	}
}
