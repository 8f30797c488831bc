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
 * Shows the RTCS IP statistics as a two-column table with one row per counter, read again from the
 * target on each refresh.
 */
public class MqxIpStatsTable extends MqxRtcsTable {
	/** Column for property name */
	private static final String IP_PROPERTY = "IP_PROPERTY";

	/** Column for ip value */
	private static final String IP_VALUE = "IP_VALUE";

	/** The ID of this table */
	public static final String ID = "ip_stats";

	/** The symbol of the statistics table */
	private static final String tableReference = "((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->IP_CFG";

	/**
	 * Constructor for MqxIpStatsTable.
	 */
	public MqxIpStatsTable() {
		// The value column is decimal, so each counter is shown as a plain number rather than hex.
		super(ID, "IP Statistics",
				"Displays IP statistics", "Displays IP statistics",
				createField(IP_PROPERTY, "Property",
						"", IDataModelField.DataType.TEXT),
				
				createField(IP_VALUE, "Value",
						"", IDataModelField.DataType.NUMBER_DEC)
		);
	}

	/**
	 * Checks to ensure the target has RTCS installed before we refresh the IP statistics table
	 *
	 * @param debugSession The IDebugSession.
	 * @return True if the if the target has RTCS installed, False otherwise.
	 * 
	 * @throws DebugSessionException an error accessing the debug session
	 */
	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		// If the target has RTCS installed there will be an IP_STATS_PTR variable
		return debugSession.symbolExists("IP_STATS_PTR");
	}

	/**
	 * Called every time a data model refresh occurs.
	 *
	 * @param debugger The IDebugger.
	 * @return An instance of Data.
	 * @throws DebugSessionException an error accessing the debug session
	 */
	@Override
	public Data getData(IDebugSession debugger) throws DebugSessionException {
		// The IP configuration is reached through the second IO_COMPONENTS slot, so this table
		// relies on RTCS occupying index 1 of that array.
		List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
		List<DataProblem> problems = new ArrayList<DataProblem>();
		
		// The kernel data is the entry point for looking up other symbols
		// First get the IO_COMPONENTS field
		// Next index 1 to lookup RTCS. Then the RTCS pointer and IP configuration details
		IExpressionResult ipCfg = debugger.evaluateExpression(tableReference).dereferencePointer("IP_CFG_STRUCT_PTR");


		// Parse the ip statistics
		parseIPStatistics(records, ipCfg.getStructureMembers());


		// Return the IP statistics
		return new Data(records, problems);
	}

	/**
	 * Extract an reformat the data included in the ip statistics table.
	 *
	 * @param records The list of IDataModelRecord.
	 * @param ipCfg The map which contains the structure's member name and data.
	 * @throws DebugSessionException If the member names are not found.
	 */
	private void parseIPStatistics(List<IDataModelRecord> records, Map<String, IExpressionResult> ipCfg) throws DebugSessionException {		
		// Each lookup assumes the member exists in the target's structure. A missing name makes
		// get return null, and the chained call then fails with a NullPointerException rather than
		// a DebugSessionException.
		Map<String, IExpressionResult> ipStats = ipCfg.get("STATS").getStructureMembers();
		// The eight generic Rx/Tx counters live in the nested COMMON structure, while the
		// IP-specific ones sit directly in STATS.
		Map<String, IExpressionResult> ipCommonStats = ipStats.get("COMMON").getStructureMembers();
		
		// Rows appear in the order they are added here. Each pairs a fixed label with the counter
		// read as a number at the moment of refresh.
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Total"), createNumberCell(ipCommonStats.get("ST_RX_TOTAL").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Missed"), createNumberCell(ipCommonStats.get("ST_RX_MISSED").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Discarded"), createNumberCell(ipCommonStats.get("ST_RX_DISCARDED").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Errors"), createNumberCell(ipCommonStats.get("ST_RX_ERRORS").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Tx Total"), createNumberCell(ipCommonStats.get("ST_TX_TOTAL").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Tx Missed"), createNumberCell(ipCommonStats.get("ST_TX_MISSED").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Tx Discarded"), createNumberCell(ipCommonStats.get("ST_TX_DISCARDED").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Tx Errors"), createNumberCell(ipCommonStats.get("ST_TX_ERRORS").readAsNumber())}));
		// From here on the counters come from ipStats itself rather than from COMMON.
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Header errors"), createNumberCell(ipStats.get("ST_RX_HDR_ERRORS").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Address errors"), createNumberCell(ipStats.get("ST_RX_ADDR_ERRORS").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx No protocol"), createNumberCell(ipStats.get("ST_RX_NO_PROTO").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Delivered"), createNumberCell(ipStats.get("ST_RX_DELIVERED").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Forwarded"), createNumberCell(ipStats.get("ST_RX_FORWARDED").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Bad Version"), createNumberCell(ipStats.get("ST_RX_BAD_VERSION").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Bad Checksum"), createNumberCell(ipStats.get("ST_RX_BAD_CHECKSUM").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Bad Source"), createNumberCell(ipStats.get("ST_RX_BAD_SOURCE").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Small Header"), createNumberCell(ipStats.get("ST_RX_SMALL_HDR").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Small DGRAM"), createNumberCell(ipStats.get("ST_RX_SMALL_DGRAM").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Small Packet"), createNumberCell(ipStats.get("ST_RX_SMALL_PKT").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx TTL Exceeded"), createNumberCell(ipStats.get("ST_RX_TTL_EXCEEDED").readAsNumber())}));
		// Received, reassembled and discarded fragments are separate counters, and the table shows
		// each as read without deriving anything from them.
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Fragments"), createNumberCell(ipStats.get("ST_RX_FRAG_RECVD").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Fragments Reassembled"), createNumberCell(ipStats.get("ST_RX_FRAG_REASMD").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Rx Fragments Discarded"), createNumberCell(ipStats.get("ST_RX_FRAG_DISCARDED").readAsNumber())}));
		// Labels differ from member names here, so search by the ST_TX_FRAG_* member name when
		// mapping a row back to the target structure.
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Tx Fragments"), createNumberCell(ipStats.get("ST_TX_FRAG_SENT").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Fragmented datagrams"), createNumberCell(ipStats.get("ST_TX_FRAG_FRAGD").readAsNumber())}));
		records.add(createRecord( new IDataModelCellData[] { createTextCell( "Fragmentation failures"), createNumberCell(ipStats.get("ST_TX_FRAG_DISCARDED").readAsNumber())}));		
	}

	
}
