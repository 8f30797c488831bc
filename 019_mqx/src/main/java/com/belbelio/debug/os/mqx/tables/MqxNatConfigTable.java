/*
 * Shows the NAT configuration as text property/value rows. getData evaluates the NAT_CFG member of
 * the RTCS data, reached through the kernel's I/O component slot, and dereferences it as
 * NAT_CFG_STRUCT_PTR. It then reads eleven members by name and adds one row for each, in a fixed
 * order. Nothing is ever added to the problems list, so it stays empty, and any failing read
 * throws out of getData instead of returning part of a table.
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
 * Data Model Table: NAT Configuration Data Table.
 */
public class MqxNatConfigTable extends MqxRtcsTable {

  /**
   * The unique ID of this data model component.
   */
  public static final String ID = "nat_config";

  /**
   * Casts the I/O component slot to the RTCS data type and takes its NAT_CFG member in a single
   * target expression.
   */
  private static final String tableReference =
      "((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->NAT_CFG";

  /**
   * Initialises the NAT configuration table data model component.
   */
  public MqxNatConfigTable() {
    // Both columns are TEXT, so every numeric value below is converted to a string before it
    // becomes a cell.
    super(ID, "NAT Config", "Displays NAT configuration", "Displays NAT configuration",
        createField("RTCS_PROPERTY", "Property", "", IDataModelField.DataType.TEXT),
        createField("RTCS_PROPERTY_VALUE", "Value", "", IDataModelField.DataType.TEXT));
  }

  @Override
  public boolean isComponentInstalled(IDebugSession debugSession)
      throws DebugSessionException {
    // Check whether the component root pointer is available.
    return debugSession.symbolExists("NAT_CFG_STRUCT_PTR");
  }

  /**
   * Update the table data.
   */
  @Override
  public Data getData(IDebugSession debugSession) throws DebugSessionException {
    List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
    List<DataProblem> problems = new ArrayList<DataProblem>();

    // The member map is keyed by the C member names used below. A name that is absent makes get
    // return null, and the following readAsNumber then throws a NullPointerException.
    Map<String, IExpressionResult> rtcsConfig =
        debugSession.evaluateExpression(tableReference).dereferencePointer("NAT_CFG_STRUCT_PTR").getStructureMembers();

    long initIp = rtcsConfig.get("INITIAL_PRV_NET").readAsNumber();
    // The (int) cast keeps only the low 32 bits of the value before handing it to the parent's
    // convertToIpAddress.
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Initial private network"), createTextCell(convertToIpAddress((int) initIp))}));

    long initMask = rtcsConfig.get("INITIAL_PRV_MASK").readAsNumber();
    // The mask goes through the same 32-bit cast and conversion as the network address.
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Initial private network mask"), createTextCell(convertToIpAddress((int) initMask))}));

    long lastUsedTcpPort = rtcsConfig.get("TCP_PORT").readAsNumber();
    // Ports and ids are printed as plain decimal numbers with Long.toString.
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Last used TCP port"), createTextCell(Long.toString(lastUsedTcpPort))}));

    long lastUsedUdpPort = rtcsConfig.get("UDP_PORT").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Last used UDP port"), createTextCell(Long.toString(lastUsedUdpPort))}));

    long lastUsedIcmpId = rtcsConfig.get("ICMP_ID").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Last used ICMP ID"), createTextCell(Long.toString(lastUsedIcmpId))}));

    long tcpTimeout = rtcsConfig.get("TIMEOUT_TCP").readAsNumber();
    // Timeouts are shown as the raw stored numbers, with no unit conversion.
    records.add(createRecord(new IDataModelCellData[]{createTextCell("TCP session timeout"), createTextCell(Long.toString(tcpTimeout))}));

    long udpTimeout = rtcsConfig.get("TIMEOUT_UDP").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("UDP session timeout"), createTextCell(Long.toString(udpTimeout))}));

    long finTimeout = rtcsConfig.get("TIMEOUT_FIN").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("FIN timeout"), createTextCell(Long.toString(finTimeout))}));

    // PORT_MIN and PORT_MAX are shown as separate rows, and nothing checks that the minimum is at
    // most the maximum.
    long portMin = rtcsConfig.get("PORT_MIN").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Min. used port"), createTextCell(Long.toString(portMin))}));

    long portMax = rtcsConfig.get("PORT_MAX").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Max. used port"), createTextCell(Long.toString(portMax))}));

    long icmpTimeout = rtcsConfig.get("TIMEOUT_ICMP").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("ICMP session timeout"), createTextCell(Long.toString(icmpTimeout))}));

    return new Data(records, problems);
  }
}
