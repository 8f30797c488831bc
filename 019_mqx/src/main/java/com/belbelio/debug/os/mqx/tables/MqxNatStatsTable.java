/*
 * Shows NAT statistics as rows that pair a text label with a decimal number. getData evaluates the
 * same NAT_CFG expression as the NAT configuration table and dereferences it as
 * NAT_CFG_STRUCT_PTR. parseICMPStatistics then takes that struct's nested STATS member and appends
 * fourteen rows in a fixed order. The problems list is never filled, so read failures surface only
 * as exceptions thrown from getData.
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
 * Data Model Table: Network Address Translation Statistics Data Table.
 */
public class MqxNatStatsTable extends MqxRtcsTable {

  /**
   * Column keys, used as they stand for the property and value fields of this table.
   */
  private static final String NAT_PROPERTY = "ICMP_PROPERTY";
  private static final String NAT_VALUE = "ICMP_VALUE";

  /**
   * The unique ID of this data model component.
   */
  public static final String ID = "nat_stats";

  /**
   * The same expression as in MqxNatConfigTable, because the statistics are stored in the STATS
   * member of the NAT configuration.
   */
  private static final String tableReference =
      "((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->NAT_CFG";

  /**
   * Initialises the NAT statistics table data model component.
   */
  public MqxNatStatsTable() {
    // The value column is NUMBER_DEC, so cells are made with createNumberCell straight from
    // readAsNumber, with no string conversion.
    super(ID, "NAT Statistics", "Displays NAT statistics", "Displays NAT statistics",
        createField(NAT_PROPERTY, "Property", "", IDataModelField.DataType.TEXT),
        createField(NAT_VALUE, "Value", "", IDataModelField.DataType.NUMBER_DEC));
  }

  /**
   * Availability is decided by the NAT_STATS_PTR symbol, while getData dereferences through
   * NAT_CFG_STRUCT_PTR.
   */
  @Override
  public boolean isComponentInstalled(IDebugSession debugSession)
      throws DebugSessionException {
    // Check whether the component root pointer is available.
    return debugSession.symbolExists("NAT_STATS_PTR");
  }

  /**
   * Update the table data.
   */
  @Override
  public Data getData(IDebugSession debugger) throws DebugSessionException {
    List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
    List<DataProblem> problems = new ArrayList<DataProblem>();

    // The records list is passed in and filled by parseICMPStatistics, so rows appear in the order
    // that method adds them.
    IExpressionResult icmpCfg =
        debugger.evaluateExpression(tableReference).dereferencePointer("NAT_CFG_STRUCT_PTR");
    parseICMPStatistics(records, icmpCfg.getStructureMembers());

    return new Data(records, problems);
  }

  /**
   * Parses the NAT statistics and updates the table's records.
   */
  private void parseICMPStatistics(List<IDataModelRecord> records, Map<String, IExpressionResult> icmpCfg)
      throws DebugSessionException {

    // STATS is a struct inside the NAT configuration, so its members are mapped a second time to
    // get at the counters.
    Map<String, IExpressionResult> natStats = icmpCfg.get("STATS").getStructureMembers();

    // Each row pairs a fixed label with one STATS member looked up by its exact name. A missing
    // name gives null from the map, and readAsNumber on it throws a NullPointerException.
    records.add(createRecord(new IDataModelCellData[]{createTextCell("NAT Sessions total"), createNumberCell(natStats.get("ST_SESSIONS").readAsNumber())}));
    records.add(createRecord(new IDataModelCellData[]{createTextCell("NAT Sessions open"), createNumberCell(natStats.get("ST_SESSIONS_OPEN").readAsNumber())}));
    // The maximum number of open sessions, read from ST_SESSIONS_OPEN_MAX, is separate from the
    // current count in ST_SESSIONS_OPEN.
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Max. NAT sessions"), createNumberCell(natStats.get("ST_SESSIONS_OPEN_MAX").readAsNumber())}));
    records.add(createRecord(new IDataModelCellData[]{createTextCell("NAT Packets total"), createNumberCell(natStats.get("ST_PACKETS_TOTAL").readAsNumber())}));
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Unmodified packets"), createNumberCell(natStats.get("ST_PACKETS_BYPASS").readAsNumber())}));
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Public to private packets"), createNumberCell(natStats.get("ST_PACKETS_PUB_PRV").readAsNumber())}));
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Public to private packets with errors"), createNumberCell(natStats.get("ST_PACKETS_PUB_PRV_ERR").readAsNumber())}));
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Private to public packets"), createNumberCell(natStats.get("ST_PACKETS_PRV_PUB").readAsNumber())}));
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Private to public packets with errors"), createNumberCell(natStats.get("ST_PACKETS_PRV_PUB_ERR").readAsNumber())}));
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Fragmented packets"), createNumberCell(natStats.get("ST_PACKETS_FRAGMENTS").readAsNumber())}));
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Reassembled packet fragments"), createNumberCell(natStats.get("ST_PACKETS_REASSEMBLED").readAsNumber())}));
    // The member key is looked up exactly as written, with three S characters, so it must match
    // the target's member name.
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Reassembly errors"), createNumberCell(natStats.get("ST_PACKETS_REASSSEMBLY_ERR").readAsNumber())}));
    // The SNAT and DNAT session counts come from their own members and are not derived from the
    // session total above.
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Total SNAT sessions"), createNumberCell(natStats.get("ST_SESSIONS_SNAT").readAsNumber())}));
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Total DNAT sessions"), createNumberCell(natStats.get("ST_SESSIONS_DNAT").readAsNumber())}));
  }
}
