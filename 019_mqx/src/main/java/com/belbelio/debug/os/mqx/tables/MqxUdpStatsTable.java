/*
 * Builds a two-column Property/Value table of UDP counters read from the target, following the
 * same pattern as the TCP statistics table. getData evaluates an expression to reach the UDP
 * configuration structure, then descends to STATS and STATS.COMMON. It appends one label/value
 * record per counter: eight shared totals from COMMON, then five UDP receive counters from STATS.
 * Each call re-reads target memory and keeps no state between calls.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MqxUdpStatsTable extends MqxRtcsTable {

	public static final String ID = "udp_stats"; //$NON-NLS-1$

	/**
	 * Debugger expression that selects UDP_CFG from slot 1 of IO_COMPONENTS cast to RTCS_DATA_PTR.
	 * getData then dereferences the result as UDP_CFG_STRUCT_PTR.
	 */
	private final static String tableReference = "((RTCS_DATA_PTR) (_mqx_kernel_data->IO_COMPONENTS[1]))->UDP_CFG"; //$NON-NLS-1$

	public MqxUdpStatsTable() {
		// Both columns are TEXT, so each record supplies two text cells, label then value. The
		// field keys use a lowercase udp prefix, unlike the TCP table's keys.
		super(ID, "UDP Packet statistics", "Displays UDP packet information", "Displays UDP packet information", //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$					
				createField("udp_PROPERTY", "Property", "", IDataModelField.DataType.TEXT), //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
				createField("udp_PROPERTY_VALUE", "Value", "", IDataModelField.DataType.TEXT)); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		// Availability rests on the UDP_STATS_PTR symbol existing in the target, and no memory is
		// read here.
		return debugSession.symbolExists("UDP_STATS_PTR"); //$NON-NLS-1$
	}

	@Override
	public Data getData(IDebugSession debugSession) throws DebugSessionException {
		List<IDataModelRecord> records = new ArrayList<>();
		// No entry is ever added to problems, so the returned Data has an empty problem list.
		// Session failures escape as DebugSessionException.
		List<DataProblem> problems = new ArrayList<>();

		// UDP Config

		IExpressionResult udpCfg = debugSession.evaluateExpression(tableReference).dereferencePointer("UDP_CFG_STRUCT_PTR"); //$NON-NLS-1$
		// STATS and COMMON are found by member name, and each result is used directly, so the
		// names must match the target's structure.
		Map<String, IExpressionResult> udpConfig = udpCfg.getStructureMembers();

		// STATS
		Map<String, IExpressionResult> udpStats = udpConfig.get("STATS").getStructureMembers(); //$NON-NLS-1$

		// COMMON
		Map<String, IExpressionResult> udpCommonStats = udpStats.get("COMMON").getStructureMembers(); //$NON-NLS-1$

		// The common totals come in the same order as in the TCP table: four receive, then four
		// transmit. Values become decimal strings, so 7 becomes "7".
		long rxTotal = udpCommonStats.get("ST_RX_TOTAL").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Total"), createTextCell(Long.toString(rxTotal)) })); //$NON-NLS-1$
		long missed = udpCommonStats.get("ST_RX_MISSED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Missed"), createTextCell(Long.toString(missed)) })); //$NON-NLS-1$
		long discarded = udpCommonStats.get("ST_RX_DISCARDED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Discarded"), createTextCell(Long.toString(discarded)) })); //$NON-NLS-1$
		long error = udpCommonStats.get("ST_RX_ERRORS").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Errors"), createTextCell(Long.toString(error)) })); //$NON-NLS-1$
		long txTotal = udpCommonStats.get("ST_TX_TOTAL").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Total"), createTextCell(Long.toString(txTotal)) })); //$NON-NLS-1$
		long txMissed = udpCommonStats.get("ST_TX_MISSED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Missed"), createTextCell(Long.toString(txMissed)) })); //$NON-NLS-1$
		long txDiscarded = udpCommonStats.get("ST_TX_DISCARDED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Discarded"), createTextCell(Long.toString(txDiscarded)) })); //$NON-NLS-1$
		long txError = udpCommonStats.get("ST_TX_ERRORS").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Errors"), createTextCell(Long.toString(txError)) })); //$NON-NLS-1$

		// UDP

		// RX
		long destPortZero = udpStats.get("ST_RX_BAD_PORT").readAsNumber(); //$NON-NLS-1$
		// The UDP-specific receive counters come straight from STATS. ST_RX_BAD_PORT is labelled
		// by what it counts rather than by its name.
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Dest port zero"), createTextCell(Long.toString(destPortZero)) })); //$NON-NLS-1$
		long invalidChecksum = udpStats.get("ST_RX_BAD_CHECKSUM").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Invalid Checksum"), createTextCell(Long.toString(invalidChecksum)) })); //$NON-NLS-1$
		long smallDgram = udpStats.get("ST_RX_SMALL_DGRAM").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Datagrams smaller than header"), createTextCell(Long.toString(smallDgram)) })); //$NON-NLS-1$
		long smallPacket = udpStats.get("ST_RX_SMALL_PKT").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Datagrams larger than frame"), createTextCell(Long.toString(smallPacket)) })); //$NON-NLS-1$
		long noPort = udpStats.get("ST_RX_NO_PORT").readAsNumber(); //$NON-NLS-1$
		// ST_RX_NO_PORT is the last row, so a call that returns normally yields 13 records.
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx no port"), createTextCell(Long.toString(noPort)) })); //$NON-NLS-1$

		// Returns a new Data on each call, with the rows in the order they were appended.
		return new Data(records, problems);
	}
}
