/*
 * Base type for decoded trace records, where subclasses override the accessors that apply to them
 * and the defaults return null, false or 0. Static helpers scan record lists forward or backward
 * for the first function or instruction record that passes filters on address and index. A record
 * that is not of the sought kind yields null from its typed getter, and goodRecord rejects null,
 * so such records drop out of every search.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.trace.interfaces.ITraceSourceLocation;

import java.util.ArrayList;
import java.util.List;

public abstract class TraceRecord {
	
	public TraceFunctionRecord getTraceFunctionRecord() {
		return null;
	}
	
	public TraceInstructionRecord getTraceInstructionRecord() {
		return null;
	}
	
	public boolean hasDescription() {
		return false;
	}

	public String getDescription() {
		return null;
	}

	public boolean isFunction() {
		return false;
	}

	public ITraceSourceLocation getSourceLocation() {
		return null;
	}

	public boolean isInstruction() {
		return false;
	}
	
	public TraceFunction getFunction() {
		return null;
	}
	
	public IAddress getAddress() {
		return null;
	}

	/**
	 * Returns the first match scanning forward, or null when none matches or the list is empty.
	 */
	public static TraceFunctionRecord getFirstFunctionRecord(
			List<TraceRecord> traces,
			boolean mustHaveGoodAddress, boolean mustHaveIndex) {
		for (TraceRecord record : traces) {
			TraceFunctionRecord traceFunctionRecord = record.getTraceFunctionRecord();
			if (goodRecord(traceFunctionRecord, mustHaveGoodAddress, mustHaveIndex)) {
				return traceFunctionRecord;
			}
		}
		return null;
	}

	/**
	 * Scans from the end and never checks the address.
	 */
	public static TraceFunctionRecord getLastFunctionRecord(List<TraceRecord> traces, boolean mustHaveIndex) {
		for (int i=traces.size()-1; i>=0; i--) {
			TraceRecord record  = traces.get(i);
			TraceFunctionRecord traceFunctionRecord = record.getTraceFunctionRecord();
			if (goodRecord(traceFunctionRecord, false, mustHaveIndex)) {
				return traceFunctionRecord;
			}
		}
		return null;
	}

	/**
	 * An address filter rejects a null address or an UXUnknownAddress; an index filter rejects
	 * records whose hasIndex is false.
	 */
	private static boolean goodRecord(TraceRecord record, boolean mustHaveGoodAddress, boolean mustHaveIndex) {
		if (record == null) {
			return false;
		}
		if (mustHaveGoodAddress) {
			IAddress address = record.getAddress();
			if (address == null) {
				return false;
			}
			if (address instanceof UXUnknownAddress) {
				return false;
			}
		}
		if (mustHaveIndex) {
			if (! record.hasIndex()) {
				return false;
			}
		}
		return true;
	}

	public static TraceInstructionRecord getFirstInstructionRecord(ArrayList<TraceRecord> traces,
			boolean mustHaveGoodAddress, boolean mustHaveIndex) {
		for (TraceRecord record : traces) {
			TraceInstructionRecord traceInstructionRecord = record.getTraceInstructionRecord();
			if (goodRecord(traceInstructionRecord, mustHaveGoodAddress, mustHaveIndex)) {
				return traceInstructionRecord;
			}
		}
		return null;
	}

	/**
	 * Always requires an index and never checks the address.
	 */
	public static TraceInstructionRecord getLastInstructionRecord(ArrayList<TraceRecord> traces) {
		for (int i=traces.size()-1; i>=0; i--) {
			TraceRecord record  = traces.get(i);
			TraceInstructionRecord traceInstructionRecord = record.getTraceInstructionRecord();
			if (goodRecord(traceInstructionRecord, false, true)) {
				return traceInstructionRecord;
			}
		}
		return null;
	}

	/**
	 * Searches records 0 through targetIndex inclusive, newest first: targetIndex 3 checks records
	 * 3, 2, 1, then 0. subList throws when targetIndex+1 exceeds the list size.
	 */
	public static TraceFunctionRecord getClosestFunctionRecord(List<TraceRecord> traceInstructionRecords, int targetIndex) {
		return getLastFunctionRecord(traceInstructionRecords.subList(0, targetIndex+1), false);
	}

	public abstract String getText();
	
	public boolean isDuplicate(TraceRecord otherEnd, boolean respectKind) {
		return false;
	}

	public abstract boolean hasIndex();

	public int getIndex() {
		return 0;
	}

	public abstract String copyText();

	public abstract String getRecordTypeString();

}
