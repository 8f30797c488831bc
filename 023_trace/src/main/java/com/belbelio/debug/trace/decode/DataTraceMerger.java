package com.belbelio.debug.trace.decode;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Class to merge trace buffers together.
 * <p>
 * When capturing both 'instruction trace' and 'data trace' information into 2 separate trace buffers, we need to
 * divide up the data trace to
 * associate it with a section of the instruction trace. This is part of the Data Trace Merging problem.
 * <p>
 * We use the sync markers to align the 2 streams roughly. After that we perform a tight search to slot data trace in
 * close to the branches that caused it, or some other choice if no suitable branch can be found nearby.
 * <p>
 * A class to hold a list of TraceRecords present in the Instruction Trace stream as well as the Data Trace stream. When
 * an instruction trace and a data trace buffer both fill up an instance of this class is created to put them back
 * together so that they can be decoded together.
 *
 */
public class DataTraceMerger
{
	private final ArrayList<TraceRecord> mITrace;
	private ArrayList<TraceRecord> mDTrace;
	private final int mNumP0Keys;

	/**
	 * Create a new version.
	 * @param iTrace a Trace records from an Instruction Trace source.
	 * @param dTrace a Trace records from a Data Trace source.
	 * @param numP0Keys the number of P0Keys in the trace.
	 */
	public DataTraceMerger(ArrayList<TraceRecord> iTrace, ArrayList<TraceRecord> dTrace, int numP0Keys)
	{
		mITrace = iTrace;
		mDTrace = dTrace;
		mNumP0Keys = numP0Keys;
	}

	/**
	 * Takes the iTrace and dTrace provided to the constructor and produces a merged trace stream combining
	 * the 2.
	 * <p>
	 * The merged stream is provided as the return value of the method.
	 * <p>
	 * Any P0Keys in the iTrace stream will have dTrace TraceRecords allocated to them. This probably breaks the
	 * ordering of the Trace as the dTrace records from after the first P0Key will need to be placed under the first
	 * P0Key in order to be displayed together.
	 *
	 * @param atStartOfBuffer Whether the buffer came from the start of the trace buffer (currently unused).
	 * @return a merged trace of the iTrace and dTrace provided at construction time.
	 */
	public ArrayList<TraceRecord> mergeTrace(boolean atStartOfBuffer)
	{
		// The sorted list replaces the original, and every index built below is a position in this
		// new list, so sorting must happen before indexing. DataAddress records are copies, while
		// other records, sync markers included, are the same objects.
		mDTrace = sortDataRecords(mDTrace);

		// records from each trace put into a smaller index ArrayList so that I don't waste time
		// searching through unimportant records later on.
		ArrayList<IndexRecord> iIndex = buildIndex(mITrace);
		ArrayList<IndexRecord> dIndex = buildIndex(mDTrace);

		// Alignment must run before scanDataTrace, which reads the merge index off each data sync
		// marker. Any marker left unmatched keeps the -1 that buildIndex gave it.
		alignSyncMarkers(iIndex, dIndex);

		scanDataTrace();

		// put the list back together.
		// At this point any data trace records belonging to P0Keys will be stored in the
		// TraceRecordP0Key.mDataRecords variable. So we should append these.
		ArrayList<TraceRecord> out = new ArrayList<TraceRecord>();

		// A P0Key record is replaced by the data records attached to it; the P0Key itself is not
		// emitted. Data records that scanDataTrace never attached do not appear in the output at
		// all.
		for (TraceRecord instructionTraceRecord : mITrace)
		{
			if (instructionTraceRecord instanceof TraceRecordP0Key)
			{
				TraceRecordP0Key p0Record = (TraceRecordP0Key)instructionTraceRecord;
				ArrayList<TraceRecord> dataRecords = p0Record.getDataRecords();

				if (dataRecords != null)
				{
					out.addAll(dataRecords);
				}
			}
			else if (instructionTraceRecord instanceof TraceRecordTimestamp && ((TraceRecordTimestamp)instructionTraceRecord).isDiscard())
			{
				// Remove any timestamp discard records.
			}
			else if (instructionTraceRecord instanceof TraceRecordDataTrace.DataSyncMarker)
			{
				// do nothing, sync markers are only needed for aligning the streams.
			}
			else if (instructionTraceRecord instanceof TraceRecordCancel)
			{
				// do nothing, cancel records are dropped from the merged stream.
			}
			else
			{
				out.add(instructionTraceRecord);
			}
		}

		return out;
	}

	/**
	 * mIndex is the record's position in the list that was indexed. mTimestamp is not final
	 * because buildIndex backfills it.
	 */
	static class IndexRecord
	{
		final int mSyncNumber;
		final int mIndex;
		long mTimestamp;

		public IndexRecord(int syncNumber, long timestamp, int index)
		{
			mSyncNumber = syncNumber;
			mTimestamp = timestamp;
			mIndex = index;
		}
	}

	/**
	 * Aligns the two trace streams according to the ETMSync* markers. If the streams don't align so that at least one
	 * sync marker can be aligned then no action is taken on either stream.
	 *
	 * @param iIndex the instruction trace packet.
	 * @param dIndex the data trace packets.
	 */
	private void alignSyncMarkers(ArrayList<IndexRecord> iIndex, ArrayList<IndexRecord> dIndex)
	{
		// The iTrace and dTrace might not start at the same numbered sync marker, so this attempts to line them up.
		// Every offset of the instruction sync markers within the data sync markers is tried; an offset is a
		// candidate when all sync numbers match, and the candidate with the smallest summed timestamp difference
		// is taken.
		int bestMatch = -1;
		// Meaningful only once bestMatch is not -1.
		long bestError = 0;

		int dataSize = dIndex.size();

		int instructionSize = iIndex.size();
		if (instructionSize < 1)
		{
			// dont bother
			return;
		}

		// Every offset where all instruction markers fit is tried. For example, 3 instruction
		// markers and 5 data markers give offsets 0, 1 and 2. With fewer data markers than
		// instruction markers, no offset is tried and nothing is linked.
		for (int i = 0; i <= dataSize - instructionSize; i++)
		{
			boolean mismatch = false;
			long error = 0;

			for (int j = 0; j < instructionSize; j++)
			{
				IndexRecord ir = iIndex.get(j);
				IndexRecord jr = dIndex.get(i + j);

				if (ir.mSyncNumber != jr.mSyncNumber)
				{
					mismatch = true;
					break;
				}
				else
				{
					// The differences are summed with their signs, and only the total is made
					// absolute, so differences of +5 and -5 give an error of 0.
					error += (jr.mTimestamp - ir.mTimestamp);
				}
			}

			if (mismatch == false)
			{
				// take absolute error
				error = Math.abs(error);
				if (bestMatch == -1)
				{
					// initial
					bestMatch = i;
					bestError = error;
				}
				else
				{
					// better match?
					if (error < bestError)
					{
						bestMatch = i;
						bestError = error;
					}
				}
			}
		}

		if (bestMatch != -1)
		{
			// cross link up the merge records
			for (int j = 0; j < instructionSize; j++)
			{
				IndexRecord ir = iIndex.get(j);
				IndexRecord jr = dIndex.get(bestMatch + j);

				// These casts hold because buildIndex only indexes DataSyncMarker records.
				TraceRecordDataTrace.DataSyncMarker traceRecord = (TraceRecordDataTrace.DataSyncMarker)mITrace.get(ir.mIndex);
				traceRecord.setMergeIndex(jr.mIndex);

				traceRecord = (TraceRecordDataTrace.DataSyncMarker)mDTrace.get(jr.mIndex);
				traceRecord.setMergeIndex(ir.mIndex);
			}

		}
	}

	/**
	 * So this creates the indexes into the instruction and data streams.
	 *
	 * @param records A list of the TraceRecords to index.
	 * @return an ArrayList of IndexRecords being a reference to some subset of the TraceRecords in the list of Trace
	 *         records passed in.
	 */
	private static ArrayList<IndexRecord> buildIndex(ArrayList<TraceRecord> records)
	{
		ArrayList<IndexRecord> out = new ArrayList<IndexRecord>();
		int i = 0;
		// -1 means no timestamp has been seen yet. Markers before the first timestamp are
		// backfilled with it. If the list has no timestamp, every marker keeps -1.
		long timestamp = -1;
		for (TraceRecord r : records)
		{
			if (r instanceof TraceRecordTimestamp)
			{
				TraceRecordTimestamp ts = (TraceRecordTimestamp)r;
				if (timestamp == -1)
				{
					// each index record needs a timestamp and they just occurred before
					timestamp = ts.getTimestamp();
					for (IndexRecord ir : out)
					{
						ir.mTimestamp = timestamp;
					}
				}
				else
				{
					timestamp = ts.getTimestamp();
				}
			}

			if (r instanceof TraceRecordDataTrace.DataSyncMarker)
			{
				TraceRecordDataTrace.DataSyncMarker dsm = (TraceRecordDataTrace.DataSyncMarker)r;
				// Clears any link from an earlier alignment, so markers left unmatched read -1.
				dsm.setMergeIndex(-1);
				int syncNumber = dsm.getSyncNumber();

				out.add(new IndexRecord(syncNumber, timestamp, i));
			}
			// Counts every record, not only markers, so mIndex is a position in records.
			i++;
		}

		return out;
	}

	/**
	 * Prints whitespace to the console without a newline at the end.
	 * @param i number of spaces to print
	 * @return the remaining count after printing
	 */
	private static int spaces(int i)
	{
		while (i > 0)
		{
			i--;
			System.out.print(" ");
		}
		// Returns 0 for a positive count; a count of zero or less is returned unchanged.
		return i;
	}

	/**
	 * Checks the cross links between the sync markers of the 2 streams after they have been aligned.
	 */
	private void testSyncMarkers()
	{
		try
		{
			testSyncMarkers2(mITrace, mDTrace);
			testSyncMarkers2(mDTrace, mITrace);
		}
		catch (AssertionError e)
		{
			// A failed check is printed rather than thrown. The assert statements only run when
			// assertions are enabled.
			e.printStackTrace();
		}
	}

	private static void testSyncMarkers2(ArrayList<TraceRecord> list1, ArrayList<TraceRecord> list2)
	{
		// phase 0 is before the first linked marker, 1 is inside the run of linked markers, and 2
		// is after that run ends. A linked marker seen in phase 2 is reported.
		int phase = 0;
		int index = -1;
		int lastMergeIndex = -1;
		for (TraceRecord r1 : list1)
		{
			index++;
			if (r1 instanceof TraceRecordDataTrace.DataSyncMarker)
			{
				TraceRecordDataTrace.DataSyncMarker dsm = (TraceRecordDataTrace.DataSyncMarker)r1;

				int mi1 = dsm.getMergeIndex();
				if (mi1 == -1)
				{
					if (phase == 1)
						phase = 2;
				}
				else
				{
					if (phase == 0)
						phase = 1;
					else if (phase == 2)
						System.out.println("error");

					if (phase == 1)
					{
						// Links must increase strictly, and the marker they point at must link
						// back to this position.
						if (mi1 <= lastMergeIndex)
						{
							System.out.printf("error index = %d, mergeIndex = %d\n", index, mi1);
						}

						assert (mi1 > lastMergeIndex);
						lastMergeIndex = mi1;

						TraceRecord r2 = list2.get(mi1);
						if (r2 instanceof TraceRecordDataTrace.DataSyncMarker)
						{
							TraceRecordDataTrace.DataSyncMarker dsm2 = (TraceRecordDataTrace.DataSyncMarker)r2;
							int mi2 = dsm2.getMergeIndex();
							assert (mi2 == index);
						}
						else
						{
							System.out.printf("error index = %d, mergeIndex = %d\n", index, mi1);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the sync markers of a record list to a file.
	 * @param records the records to dump
	 * @param fileName the file to write to
	 * @return a string of the sync numbers seen, or null on failure
	 */
	private static String DumpTraceToFile(ArrayList<TraceRecord> records, String fileName)
	{
		// try-with-resources closes the file on both paths. Any failure prints the stack trace and
		// returns null.
		try (PrintStream ps = new PrintStream(fileName))
		{
			StringBuilder sb = new StringBuilder();
			int i = -1;

			for (TraceRecord r : records)
			{
				i++;
				if (r instanceof TraceRecordDataTrace.NumberedSyncMarker)
				{
					TraceRecordDataTrace.NumberedSyncMarker dsm = (TraceRecordDataTrace.NumberedSyncMarker)r;
					// Sync numbers are appended with no separator, and each unnumbered marker adds
					// an "x".
					sb.append(dsm.getSyncNumber());
				}

				if (r instanceof TraceRecordDataTrace.UnNumberedSyncMarker)
				{
					sb.append("x");
				}

				if (r instanceof TraceRecordDataTrace.DataSyncMarker)
				{
					ps.printf("%6d, %s\n", i, r.toString());
				}
			}

			return sb.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * This function removes unwanted trace records from a list.
	 * <p>
	 * DataAddress records carrying an address are kept as copies. For each DataAddress with a P1 key a DataValue record
	 * is added, carrying the value of the matching P2 packet if one is found. DataValue records with a P1 key are
	 * dropped since they are represented by the record created for their DataAddress.
	 * <p>
	 *
	 * @param recordList the trace records to sort.
	 * @return a new ArrayList of trace records.
	 *
	 */
	public static ArrayList<TraceRecord> sortDataRecords(ArrayList<TraceRecord> recordList)
	{
		ArrayList<TraceRecord> out = new ArrayList<TraceRecord>();

		int index = -1;
		for (TraceRecord traceRecord : recordList)
		{
			// index is the position in recordList where the forward search for this record's value
			// starts.
			index++;

			if (traceRecord instanceof TraceRecordDataTrace.DataAddress)
			{
				TraceRecordDataTrace.DataAddress p1 = (TraceRecordDataTrace.DataAddress)traceRecord;

				// A DataAddress with no address is not copied, but it still gets a DataValue below
				// when it has a P1 key.
				if (p1.hasDataAddress())
				{
					TraceRecordDataTrace.DataAddress copyOfDataAddress = p1.makeCopy();
					out.add(copyOfDataAddress);
				}

				// look forward through the traceRecords and see if there is a P2 packet
				int p1Key = p1.getP1Key();
				// -1 means no P1 key. No DataValue is emitted here; DataValues without a key are
				// kept where they stand.
				if (p1Key == -1)
				{
					// don't bother searching
				}
				else
				{
					TraceRecordDataTrace.DataValue p2;
					p2 = lookForP2Packet(index, p1Key, recordList);

					int accessIndex = p1.getAccessIndex();

					// The value is placed directly after its address copy. When none is found, a
					// placeholder built from the access index and buffer location stands in its
					// place.
					if (p2 != null)
					{
						// carry across the data from the p2 packet.
						p2 = new TraceRecordDataTrace.DataValue(accessIndex, p2);
						out.add(p2);
					}
					else
					{
						p2 = new TraceRecordDataTrace.DataValue(accessIndex, p1.getApproximateBufferLocation());
						// no data available.
						out.add(p2);
					}
				}
			}
			else if (traceRecord instanceof TraceRecordDataTrace.DataValue)
			{
				TraceRecordDataTrace.DataValue dataValueRecord = (TraceRecordDataTrace.DataValue)traceRecord;

				// I'm only interested in DataValues with no P1Key, ones
				// with a P1Key have been processed above when the
				// DataAddress was found.
				if (dataValueRecord.getP1Key() == -1)
				{
					out.add(traceRecord);
				}
			}

			else
			{
				out.add(traceRecord);
			}
		}

		return out;
	}

	private static TraceRecordDataTrace.DataValue lookForP2Packet(int start, int p1Key, ArrayList<TraceRecord> recordList)
	{
		// The first DataValue with the key wins. Two DataAddress records with the same key ahead
		// of a single value both take that value. A TraceRecordDataDiscard ends the search.
		for (int index = start; index < recordList.size(); index++)
		{
			TraceRecord traceRecord = recordList.get(index);

			if (traceRecord instanceof TraceRecordDataTrace.DataValue)
			{
				TraceRecordDataTrace.DataValue p2 = (TraceRecordDataTrace.DataValue)traceRecord;
				if (p1Key == p2.getP1Key())
				{
					// found one
					return p2;
				}
			}
			else if (traceRecord instanceof TraceRecordDataDiscard)
			{
				return null;
			}
			else
			{
				// other records may follow the DataAddress record, so we need to keep searching.

				continue;
			}
		}

		return null;
	}

	private void scanDataTrace()
	{
		// Each data address is placed under the P0Key record in the instruction trace that carries its P0 key,
		// searching from the instruction sync marker aligned with the last data sync marker seen.

		int instructionDSMIndex = -1;
		int p1Count = 0;
		int lmeIndex = -1;
		int lmeKey = -1;
		ScanResults scanResults;
		TraceRecordP0Key p0Record = null;

		for (TraceRecord traceRecord : mDTrace)
		{
			if (traceRecord instanceof TraceRecordDataTrace.DataSyncMarker)
			{
				// every time we find a sync marker we need to reset to search again.
				TraceRecordDataTrace.DataSyncMarker dsm = (TraceRecordDataTrace.DataSyncMarker)traceRecord;

				// This is the aligned instruction sync marker's position, or -1 when this marker
				// was not aligned.
				instructionDSMIndex = dsm.getMergeIndex();
				p1Count = 0;
			}

			if (traceRecord instanceof TraceRecordDataTrace.DataAddress)
			{
				TraceRecordDataTrace.DataAddress r = (TraceRecordDataTrace.DataAddress)traceRecord;
				int instructionKey = r.getP0Key();
				p1Count++;

				if (instructionDSMIndex != -1)
				{

					// only scan the trace if there have been sync markers found in the instruction trace
					if (p1Count == 1)
					{
						scanResults = scanInstructionTraceBackwards(instructionDSMIndex - 1, instructionKey, -1);
						if (scanResults != null)
						{
							lmeIndex = scanResults.mIndex;
							lmeKey = instructionKey;
							p0Record = scanResults.mTraceRecordP0Key;
						}
						else
						{
							p0Record = null;
							lmeIndex = -1;
							lmeKey = -1;
						}
					}
					else if (lmeIndex != -1)
					{
						scanResults = scanForwardFromLME(lmeIndex, lmeKey, instructionKey);
						if (scanResults != null)
						{
							p0Record = scanResults.mTraceRecordP0Key;
							// lmeIndex only moves forward, so a hit found by the backwards
							// fallback does not pull it back.
							if (scanResults.mIndex > lmeIndex)
							{
								lmeIndex = scanResults.mIndex;
								lmeKey = instructionKey;
							}
						}
						else
						{
							p0Record = null;
							lmeIndex = -1;
							lmeKey = -1;

							// stop scanning the data trace
							return;
						}
					}
				}
				else
				{
					// Until an aligned sync marker arrives, data records are not attached.
					p0Record = null;
				}
			}

			// Records after a DataAddress go to the same P0Key until the next DataAddress changes
			// p0Record, even across a sync marker. Discarded P0Key records receive nothing.
			if ((p0Record != null) && !p0Record.isDiscard() && isAKeeper(traceRecord))
			{
				p0Record.addDataRecord(traceRecord);
			}
		}
	}

	private static boolean isAKeeper(TraceRecord traceRecord)
	{
		// Timestamps and sync markers are never attached to a P0Key.
		if (traceRecord instanceof TraceRecordTimestamp)
		{
			return false;
		}
		else if (traceRecord instanceof TraceRecordDataTrace.DataSyncMarker)
		{
			return false;
		}

		return true;
	}

	// holds the 2 results of scanning the instruction trace stream.
	private static class ScanResults
	{
		final int mIndex;
		final TraceRecordP0Key mTraceRecordP0Key;

		public ScanResults(int index, TraceRecordP0Key traceRecordP0Key)
		{
			mIndex = index;
			mTraceRecordP0Key = traceRecordP0Key;
		}
	}

	/**
	 * Looks for a P0_ with a value matching instructionKey. Searches forwards from the LME until it reaches the P0Key
	 * that is half the total number of P0Keys above lmeKey, then falls back to searching backwards from the LME.
	 *
	 * @param lmeIndex the LME reference
	 * @param lmeKey the LME P0Key
	 * @param instructionKey the P0Key to look for.
	 * @return a ScanResults instance specifying a TraceRecordP0Key if found matching the criteria.
	 */
	private ScanResults scanForwardFromLME(int lmeIndex, int lmeKey, int instructionKey)
	{
		// Keys wrap modulo mNumP0Keys. For example, with 8 keys and lmeKey 6, the forward search
		// stops at key 2 (end) and the backward fallback stops at key 3 (start). A zero key count
		// throws ArithmeticException.
		final int endOfSearchSpace = (lmeKey + (mNumP0Keys / 2)) % mNumP0Keys;
		final int startOfSearchSpace = (lmeKey + (mNumP0Keys / 2) + 1) % mNumP0Keys; // the key to look for should be
																						// below this point.

		for (int index = lmeIndex; index < mITrace.size(); index++)
		{
			TraceRecord traceRecord = mITrace.get(index);

			if (traceRecord instanceof TraceRecordP0Key)
			{
				TraceRecordP0Key p0Record = (TraceRecordP0Key)traceRecord;
				int p0Key = p0Record.getP0Key();

				if (p0Key == instructionKey)
				{
					return new ScanResults(index, p0Record);
				}

				if (p0Key == endOfSearchSpace)
				{
					// chances are very low by now that we're going to find it.
					break;
				}
			}

			else if (traceRecord instanceof TraceRecordCancel)
			{
				// A cancel ends the forward search but still allows the backward fallback.
				// Overflow and discard return null outright.
				break;
			}
			else if (traceRecord instanceof TraceRecordOverflow)
			{
				// an overflow aborts the search.
				return null;
			}
			else if (traceRecord instanceof TraceRecordDiscard)
			{
				return null;
			}
		}

		// at this point we weren't able to find a P0Key matching instructionKey searching forwards from the LME
		return scanInstructionTraceBackwards(lmeIndex - 1, instructionKey, startOfSearchSpace);
	}

	private ScanResults scanInstructionTraceBackwards(int startIndex, int p0Key, int startOfSearchSpace)
	{
		// An out-of-range start returns null. This covers an aligned marker at position 0, which
		// gives a start of -1.
		if (startIndex < 0)
		{
			return null;
		}
		else if (startIndex >= mITrace.size())
		{
			return null;
		}

		for (int index = startIndex; index >= 0; index--)
		{
			// search backwards.
			TraceRecord traceRecord = mITrace.get(index);

			if (traceRecord instanceof TraceRecordP0Key)
			{
				TraceRecordP0Key p0Record = (TraceRecordP0Key)traceRecord;
				// The key match is tested before the boundary, so a boundary record whose key
				// matches is still returned. A boundary of -1 only stops at a P0Key of -1.
				if (p0Record.getP0Key() == p0Key)
				{
					return new ScanResults(index, p0Record);
				}
				else if (p0Record.getP0Key() == startOfSearchSpace)
				{
					return null;
				}
			}
			else if (traceRecord instanceof TraceRecordOverflow)
			{
				return null;
			}
			else if (traceRecord instanceof TraceRecordDiscard)
			{
				return null;
			}
		}

		return null;
	}
}
