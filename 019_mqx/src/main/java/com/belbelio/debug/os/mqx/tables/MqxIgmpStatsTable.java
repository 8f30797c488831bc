/*
 * Reads IGMP counters out of the target's RTCS data through debugger expressions and shows them as
 * a two-column Property/Value table. isComponentInstalled offers the table only when the
 * IGMP_STATS_PTR symbol exists. getData evaluates tableReference, dereferences it as an
 * IGMP_CFG_STRUCT_PTR, and hands its members to parseIGMPStatistics. That method appends one row
 * per counter in a fixed order: first the generic receive/transmit counters from STATS.COMMON,
 * then the IGMP-specific counters held directly in STATS.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MqxIgmpStatsTable extends MqxRtcsTable {
	private static final String IGMP_PROPERTY = "IGMP_PROPERTY";
	private static final String IGMP_VALUE = "IGMP_VALUE";
	public static final String ID = "igmp_stats";
	/**
	 * Target-side expression: takes the second IO_COMPONENTS slot, casts it to RTCS_DATA_PTR and
	 * reads its IGMP_CFG member. getData then dereferences that value with the IGMP_CFG_STRUCT_PTR
	 * type so its members can be read by name.
	 */
	private static final String tableReference = "((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->IGMP_CFG";
	
	public MqxIgmpStatsTable() {
		// Column order here must match the cell order in each createRecord call below: a text
		// cell, then a number cell.
		super(ID, "IGMP Statistics", "Displays IGMP statistics", "Displays IGMP statistics",
				createField(IGMP_PROPERTY,  "Property", "", IDataModelField.DataType.TEXT),
				createField(IGMP_VALUE,     "Value",    "", IDataModelField.DataType.NUMBER_DEC));		
	}

	@Override
	public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
		return debugSession.symbolExists("IGMP_STATS_PTR");
	}	
	
	@Override
	public Data getData(IDebugSession debugger) throws DebugSessionException {
		List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
		// Nothing is ever added to this list, so the returned Data always carries an empty problem
		// list.
		List<DataProblem> dataProblems = new ArrayList<DataProblem>();
		IExpressionResult igmpCfg = debugger.evaluateExpression(tableReference).dereferencePointer("IGMP_CFG_STRUCT_PTR");
		parseIGMPStatistics(records, igmpCfg.getStructureMembers());
		
		return new Data(records, dataProblems);		
	}
	
	private void parseIGMPStatistics(List<IDataModelRecord> records, Map<String, IExpressionResult> igmpCfg) throws DebugSessionException {
		// Members are looked up by their C field names. If a name is absent from the map, get
		// returns null and the chained call throws before any row is added.
		Map<String, IExpressionResult> igmpStats        = igmpCfg.get("STATS").getStructureMembers();
		Map<String, IExpressionResult> igmpCommonStats  = igmpStats.get("COMMON").getStructureMembers();
		// Rows appear in the order they are added, so moving a line reorders the displayed table.
		records.add(createRecord(createTextCell("Rx Total"), createNumberCell(igmpCommonStats.get("ST_RX_TOTAL").readAsNumber())));
		records.add(createRecord(createTextCell("Rx Missed"), createNumberCell(igmpCommonStats.get("ST_RX_MISSED").readAsNumber())));
		records.add(createRecord(createTextCell("Rx Discarded"), createNumberCell(igmpCommonStats.get("ST_RX_DISCARDED").readAsNumber())));
		records.add(createRecord(createTextCell("Rx Errors"), createNumberCell(igmpCommonStats.get("ST_RX_ERRORS").readAsNumber())));
		records.add(createRecord(createTextCell("Tx Total"), createNumberCell(igmpCommonStats.get("ST_TX_TOTAL").readAsNumber())));
		records.add(createRecord(createTextCell("Tx Missed"), createNumberCell(igmpCommonStats.get("ST_TX_MISSED").readAsNumber())));
		records.add(createRecord(createTextCell("Tx Discarded"), createNumberCell(igmpCommonStats.get("ST_TX_DISCARDED").readAsNumber())));
		records.add(createRecord(createTextCell("Tx Errors"), createNumberCell(igmpCommonStats.get("ST_TX_ERRORS").readAsNumber())));
		// From here on the counters are read from STATS itself rather than from its COMMON
		// sub-structure.
		records.add(createRecord(createTextCell("Rx Bad Type"), createNumberCell(igmpStats.get("ST_RX_BAD_TYPE").readAsNumber())));
		records.add(createRecord(createTextCell("Rx Bad Checksum"), createNumberCell(igmpStats.get("ST_RX_BAD_CHECKSUM").readAsNumber())));
		records.add(createRecord(createTextCell("Rx Small Datagram"), createNumberCell(igmpStats.get("ST_RX_SMALL_DGRAM").readAsNumber())));
		records.add(createRecord(createTextCell("Rx Queries"), createNumberCell(igmpStats.get("ST_RX_QUERY").readAsNumber())));
		records.add(createRecord(createTextCell("Rx Reports"), createNumberCell(igmpStats.get("ST_RX_REPORT").readAsNumber())));
		records.add(createRecord(createTextCell("Tx Queries"), createNumberCell(igmpStats.get("ST_TX_QUERY").readAsNumber())));
		records.add(createRecord(createTextCell("Tx Reports"), createNumberCell(igmpStats.get("ST_TX_REPORT").readAsNumber())));		
	}
}
