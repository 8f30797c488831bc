/*
 * Builds a two-column Property/Value table of TCP counters from a live debug session. getData
 * evaluates a fixed expression to reach the TCP configuration structure, then descends into its
 * STATS member and into STATS.COMMON. It reads each counter in a fixed order and appends one
 * label/value record per counter. The eight shared receive and transmit totals come from COMMON
 * first. TCP receive, transmit and connection counters follow, read straight from STATS. No state
 * is kept between calls, so each call re-reads target memory and the rows show the target as it is
 * at that moment.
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

/**
 * Relies on MqxRtcsTable for createField, createRecord, createTextCell and the Data and
 * DataProblem types used below.
 */
public class MqxTcpStatsTable extends MqxRtcsTable {

	/**
	 * Identifier handed to the base constructor as this table's key.
	 */
	public static final String ID = "tcp_stats"; //$NON-NLS-1$

	/**
	 * Debugger expression, not Java: it casts slot 1 of the kernel's IO_COMPONENTS array to
	 * RTCS_DATA_PTR and selects its TCP_CFG member. getData then dereferences the result as
	 * TCP_CFG_STRUCT_PTR. The names must match the symbols in the target image.
	 */
	private final static String tableReference = "((RTCS_DATA_PTR) (_mqx_kernel_data->IO_COMPONENTS[1]))->TCP_CFG"; //$NON-NLS-1$

	public MqxTcpStatsTable() {
		// Declares two columns, both TEXT. Every record built in getData must therefore supply
		// exactly two text cells in the same order: the label first, then the value.
		super(ID, "TCP Packet statistics", "Displays TCP packet information", "Displays TCP packet information", //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$					
				createField("TCP_PROPERTY", "Property", "", IDataModelField.DataType.TEXT), //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
				createField("TCP_PROPERTY_VALUE", "Value", "", IDataModelField.DataType.TEXT)); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		// Reports the table as available when the target's symbol table contains TCP_STATS_PTR. No
		// target memory is read here.
		return debugSession.symbolExists("TCP_STATS_PTR"); //$NON-NLS-1$
	}

	@Override
	public Data getData(IDebugSession debugSession) throws DebugSessionException {
		// Rows are appended in display order, one record per counter.
		List<IDataModelRecord> records = new ArrayList<>();
		// Nothing is ever added to problems, so the returned Data carries an empty problem list. A
		// failing session call leaves getData by exception, and the rows built so far are dropped.
		List<DataProblem> problems = new ArrayList<>();

		// TCP Config

		IExpressionResult tcpCfg = debugSession.evaluateExpression(tableReference).dereferencePointer("TCP_CFG_STRUCT_PTR"); //$NON-NLS-1$
		// getStructureMembers keys the members by field name. STATS and COMMON are looked up by
		// name below, and each result is used directly, so the names must match the target's
		// structure.
		Map<String, IExpressionResult> tcpConfig = tcpCfg.getStructureMembers();

		// STATS
		Map<String, IExpressionResult> tcpStats = tcpConfig.get("STATS").getStructureMembers(); //$NON-NLS-1$

		// COMMON
		Map<String, IExpressionResult> tcpCommonStats = tcpStats.get("COMMON").getStructureMembers(); //$NON-NLS-1$

		// The eight COMMON counters come in a fixed order: four receive totals, then four transmit
		// totals.
		long rxTotal = tcpCommonStats.get("ST_RX_TOTAL").readAsNumber(); //$NON-NLS-1$
		// Each row pairs a fixed label with the counter rendered in decimal by Long.toString, so a
		// raw value of 1500 shows as "1500". The value goes in a text cell to fit the TEXT column.
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Total"), createTextCell(Long.toString(rxTotal)) })); //$NON-NLS-1$
		long missed = tcpCommonStats.get("ST_RX_MISSED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Missed"), createTextCell(Long.toString(missed)) })); //$NON-NLS-1$
		long discarded = tcpCommonStats.get("ST_RX_DISCARDED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Discarded"), createTextCell(Long.toString(discarded)) })); //$NON-NLS-1$
		long error = tcpCommonStats.get("ST_RX_ERRORS").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Errors"), createTextCell(Long.toString(error)) })); //$NON-NLS-1$
		// The transmit totals follow the same label/value pattern as the receive totals above.
		long txTotal = tcpCommonStats.get("ST_TX_TOTAL").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Total"), createTextCell(Long.toString(txTotal)) })); //$NON-NLS-1$
		long txMissed = tcpCommonStats.get("ST_TX_MISSED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Missed"), createTextCell(Long.toString(txMissed)) })); //$NON-NLS-1$
		long txDiscarded = tcpCommonStats.get("ST_TX_DISCARDED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Discarded"), createTextCell(Long.toString(txDiscarded)) })); //$NON-NLS-1$
		long txError = tcpCommonStats.get("ST_TX_ERRORS").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Errors"), createTextCell(Long.toString(txError)) })); //$NON-NLS-1$

		// TCP

		// RX
		long destPortZero = tcpStats.get("ST_RX_BAD_PORT").readAsNumber(); //$NON-NLS-1$
		// From here on, counters are read directly from STATS rather than STATS.COMMON. A label
		// need not repeat its member name: for example, ST_RX_BAD_PORT shows as "Rx Dest port
		// zero".
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Dest port zero"), createTextCell(Long.toString(destPortZero)) })); //$NON-NLS-1$
		long invalidChecksum = tcpStats.get("ST_RX_BAD_CHECKSUM").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Invalid Checksum"), createTextCell(Long.toString(invalidChecksum)) })); //$NON-NLS-1$
		long invalidOptions = tcpStats.get("ST_RX_BAD_OPTION").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Invalid Options"), createTextCell(Long.toString(invalidOptions)) })); //$NON-NLS-1$
		long invalidSource = tcpStats.get("ST_RX_BAD_SOURCE").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Bad Source"), createTextCell(Long.toString(invalidSource)) })); //$NON-NLS-1$
		long smallHdr = tcpStats.get("ST_RX_SMALL_HDR").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Segments with header too small"), createTextCell(Long.toString(smallHdr)) })); //$NON-NLS-1$
		long smallDgram = tcpStats.get("ST_RX_SMALL_DGRAM").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Segments smaller than header"), createTextCell(Long.toString(smallDgram)) })); //$NON-NLS-1$
		long smallPacket = tcpStats.get("ST_RX_SMALL_PKT").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Segments larger than frame"), createTextCell(Long.toString(smallPacket)) })); //$NON-NLS-1$
		long badAck = tcpStats.get("ST_RX_BAD_ACK").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx ACK for unsent data"), createTextCell(Long.toString(badAck)) })); //$NON-NLS-1$
		long badData = tcpStats.get("ST_RX_BAD_DATA").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx data outside window"), createTextCell(Long.toString(badData)) })); //$NON-NLS-1$
		long lateData = tcpStats.get("ST_RX_LATE_DATA").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Received data after close"), createTextCell(Long.toString(lateData)) })); //$NON-NLS-1$
		long mssSet = tcpStats.get("ST_RX_OPT_MSS").readAsNumber(); //$NON-NLS-1$
		// ST_RX_OPT_MSS and ST_RX_OPT_OTHER sit in the receive group but are labelled without an
		// Rx prefix.
		records.add(createRecord(new IDataModelCellData[] { createTextCell("MSS option set"), createTextCell(Long.toString(mssSet)) })); //$NON-NLS-1$
		long optOther = tcpStats.get("ST_RX_OPT_OTHER").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Other options set"), createTextCell(Long.toString(optOther)) })); //$NON-NLS-1$
		long dataPackets = tcpStats.get("ST_RX_DATA").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Data segments"), createTextCell(Long.toString(dataPackets)) })); //$NON-NLS-1$
		long dataDupPackets = tcpStats.get("ST_RX_DATA_DUP").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Duplicates"), createTextCell(Long.toString(dataDupPackets)) })); //$NON-NLS-1$
		long ackPackets = tcpStats.get("ST_RX_ACK").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx ACK segments"), createTextCell(Long.toString(ackPackets)) })); //$NON-NLS-1$
		long ackDupPackets = tcpStats.get("ST_RX_ACK_DUP").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Duplicate ACKs"), createTextCell(Long.toString(ackDupPackets)) })); //$NON-NLS-1$
		long resetPackets = tcpStats.get("ST_RX_RESET").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Reset packets"), createTextCell(Long.toString(resetPackets)) })); //$NON-NLS-1$
		long probePacket = tcpStats.get("ST_RX_PROBE").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Window probes"), createTextCell(Long.toString(probePacket)) })); //$NON-NLS-1$
		long windowPackets = tcpStats.get("ST_RX_WINDOW").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Window updates"), createTextCell(Long.toString(windowPackets)) })); //$NON-NLS-1$
		long synMiss = tcpStats.get("ST_RX_SYN_EXPECTED").readAsNumber(); //$NON-NLS-1$
		// The SYN and ACK expectation counters are labelled as missed or unexpected rather than by
		// their member names.
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Missed SYNs"), createTextCell(Long.toString(synMiss)) })); //$NON-NLS-1$
		long ackMiss = tcpStats.get("ST_RX_ACK_EXPECTED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Missed ACKs"), createTextCell(Long.toString(ackMiss)) })); //$NON-NLS-1$
		long unexpectedSyn = tcpStats.get("ST_RX_SYN_NOT_EXPECTED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Unexpected SYNs"), createTextCell(Long.toString(unexpectedSyn)) })); //$NON-NLS-1$
		long mcast = tcpStats.get("ST_RX_MULTICASTS").readAsNumber(); //$NON-NLS-1$
		// This is the last of the 23 receive rows taken from STATS.
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Rx Multicast"), createTextCell(Long.toString(mcast)) })); //$NON-NLS-1$

		// TX
		long txData = tcpStats.get("ST_TX_DATA").readAsNumber(); //$NON-NLS-1$
		// Seven transmit rows follow, again read directly from STATS and formatted the same way.
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Data segment"), createTextCell(Long.toString(txData)) })); //$NON-NLS-1$
		long txDataDup = tcpStats.get("ST_TX_DATA_DUP").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Duplicate data"), createTextCell(Long.toString(txDataDup)) })); //$NON-NLS-1$
		long txAck = tcpStats.get("ST_TX_ACK").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx ACK packets"), createTextCell(Long.toString(txAck)) })); //$NON-NLS-1$
		long txAckDelayed = tcpStats.get("ST_TX_ACK_DELAYED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Delayed ACK packets"), createTextCell(Long.toString(txAckDelayed)) })); //$NON-NLS-1$
		long txReset = tcpStats.get("ST_TX_RESET").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Reset packets"), createTextCell(Long.toString(txReset)) })); //$NON-NLS-1$
		long txProbe = tcpStats.get("ST_TX_PROBE").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Probe packets"), createTextCell(Long.toString(txProbe)) })); //$NON-NLS-1$
		long txWindow = tcpStats.get("ST_TX_WINDOW").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Tx Window updates"), createTextCell(Long.toString(txWindow)) })); //$NON-NLS-1$

		// Connections
		long activeOpen = tcpStats.get("ST_CONN_ACTIVE").readAsNumber(); //$NON-NLS-1$
		// Connection counters close the table. With 8 common, 23 receive, 7 transmit and 7
		// connection rows, a call that returns normally yields 45 records.
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Active open connections"), createTextCell(Long.toString(activeOpen)) })); //$NON-NLS-1$
		long passiveOpen = tcpStats.get("ST_CONN_PASSIVE").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Passive open connections"), createTextCell(Long.toString(passiveOpen)) })); //$NON-NLS-1$
		long open = tcpStats.get("ST_CONN_OPEN").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Established connections"), createTextCell(Long.toString(open)) })); //$NON-NLS-1$
		long closed = tcpStats.get("ST_CONN_CLOSED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Closed connections"), createTextCell(Long.toString(closed)) })); //$NON-NLS-1$
		long reset = tcpStats.get("ST_CONN_RESET").readAsNumber(); //$NON-NLS-1$
		// ST_CONN_RESET appears under a descriptive label, and its value is the raw counter.
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Ungraceful shutdowns (RST)"), createTextCell(Long.toString(reset)) })); //$NON-NLS-1$
		long failed = tcpStats.get("ST_CONN_FAILED").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Failed open connections"), createTextCell(Long.toString(failed)) })); //$NON-NLS-1$
		long aborts = tcpStats.get("ST_CONN_ABORTS").readAsNumber(); //$NON-NLS-1$
		records.add(createRecord(new IDataModelCellData[] { createTextCell("Aborts"), createTextCell(Long.toString(aborts)) })); //$NON-NLS-1$

		// Hands back the rows in the order they were appended, with the empty problem list, as a
		// new Data on each call.
		return new Data(records, problems);
	}
}
