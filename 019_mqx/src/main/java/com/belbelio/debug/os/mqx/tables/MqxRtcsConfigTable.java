/*
 * Shows the RTCS stack configuration as text property/value rows. getData dereferences the
 * kernel's second I/O component slot as RTCS_DATA_PTR to read the version, the task id and the
 * TCP/IP queue. Every other setting is read from a global target variable by its symbol name,
 * independently of that struct. Twenty-three rows are added in a fixed order. The problems list is
 * never filled, so any failed evaluation throws out of getData and no partial table is returned.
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
 * Data Model Table: RTCS Configuration Data Table.
 */
public class MqxRtcsConfigTable extends MqxGenericTable {

  /**
   * The unique ID of this data model component.
   */
  public static final String ID = "rtcs_config";

  /**
   * Only the slot itself is evaluated here, and getData casts it by dereferencing as
   * RTCS_DATA_PTR; the NAT tables cast this same slot inside their own expressions.
   */
  private static final String tableReference =
      "_mqx_kernel_data->IO_COMPONENTS[1]";

  /**
   * Initialises the RTCS configuration table data model component.
   */
  public MqxRtcsConfigTable() {
    // Both columns are TEXT, so every number is converted with Long.toString or formatted before
    // it becomes a cell.
    super(ID, "RTCS Config", "Displays RTCS information", "Displays RTCS information",
        createField("RTCS_PROPERTY", "Property", "", IDataModelField.DataType.TEXT),
        createField("RTCS_PROPERTY_VALUE", "Value", "", IDataModelField.DataType.TEXT));
  }

  /**
   * The installed check depends only on the RTCS_DATA_PTR type symbol, which is the same name
   * getData dereferences through.
   */
  @Override
  public boolean isComponentInstalled(IDebugSession debugSession)
      throws DebugSessionException {
    // Check whether the component root pointer is available.
    return debugSession.symbolExists("RTCS_DATA_PTR");
  }

  /**
   * Update the table data.
   */
  @Override
  public Data getData(IDebugSession debugSession) throws DebugSessionException {
    List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
    List<DataProblem> problems = new ArrayList<DataProblem>();

    // Members are looked up by exact C name. An absent name gives null from get, and readAsNumber
    // on it throws a NullPointerException.
    Map<String, IExpressionResult> rtcsConfig =
        debugSession.evaluateExpression(tableReference).dereferencePointer("RTCS_DATA_PTR").getStructureMembers();

    long rtcsVersion = rtcsConfig.get("VERSION").readAsNumber();
    // The version packs three parts into bytes: 0x040102 becomes "4.1.2". The major part is not
    // masked, so it keeps every bit above bit 15; 0x01040102 gives "260.1.2".
    String rtcsVersionString = String.format("%d.%d.%d", rtcsVersion >> (2 * 8),
        (rtcsVersion >> (1 * 8)) & 0xff, (rtcsVersion >> (0 * 8)) & 0xff);
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Version"), createTextCell(rtcsVersionString)}));

    long isRtcsInitialized = debugSession.evaluateExpression("_RTCS_initialized").readAsNumber();
    // The flag is printed as its raw number, so 0 and 1 are not turned into yes or no.
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Initialized?"), createTextCell(Long.toString(isRtcsInitialized))}));

    // The task id is read as an address, and its toString form is what appears in the cell.
    String rtcsTaskId = rtcsConfig.get("TCPIP_TASKID").readAsAddress().toString();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("RTCS Task ID"), createTextCell(rtcsTaskId)}));

    // From here on, most values come from global symbols evaluated one by one, and each evaluation
    // is a separate round trip to the debug session.
    long rtcsPriority = debugSession.evaluateExpression("_RTCSTASK_priority").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Priority"), createTextCell(Long.toString(rtcsPriority))}));

    long rtcsStackSize = debugSession.evaluateExpression("_RTCSTASK_stacksize").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Stack Size"), createTextCell(Long.toString(rtcsStackSize))}));

    long rtcsIPfwd = debugSession.evaluateExpression("_IP_forward").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("IP Forwarding enabled"), createTextCell(Long.toString(rtcsIPfwd))}));

    long rtcsTCPRtoMin = debugSession.evaluateExpression("_TCP_rto_min").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Min. TCP Resend timeout"), createTextCell(Long.toString(rtcsTCPRtoMin))}));

    long rtcsDHCPBcast = debugSession.evaluateExpression("_DHCP_broadcast").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("DHCP Broadcast"), createTextCell(Long.toString(rtcsDHCPBcast))}));

    long rtcsUDPMaxQueueSize = debugSession.evaluateExpression("_UDP_max_queue_size").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("UDP Max queue size"), createTextCell(Long.toString(rtcsUDPMaxQueueSize))}));

    long rtcsBypassRxChecksum = debugSession.evaluateExpression("_TCP_bypass_rx").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Bypass Rx Checksum"), createTextCell(Long.toString(rtcsBypassRxChecksum))}));

    long rtcsBypassTxChecksum = debugSession.evaluateExpression("_TCP_bypass_tx").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Bypass Tx Checksum"), createTextCell(Long.toString(rtcsBypassTxChecksum))}));

    // The queue base is printed in decimal like the other numbers, not as hex.
    long rtcsQueueBase = debugSession.evaluateExpression("_RTCSQUEUE_base").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("RTCS Queue base"), createTextCell(Long.toString(rtcsQueueBase))}));

    // This member key uses lowercase qid and must match the struct member exactly.
    long rtcsTCPIPQueue = rtcsConfig.get("TCPIP_qid").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("TCP/IP Queue"), createTextCell(Long.toString(rtcsTCPIPQueue))}));

    // The pool id is read as a number and printed in decimal, not as an address like the task id
    // above.
    long rtcsPool = debugSession.evaluateExpression("_RTCS_mem_pool").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Memory pool ID"), createTextCell(Long.toString(rtcsPool))}));

    // The PCB, message pool and socket pool settings each appear as three rows, in initial, grow
    // and max order.
    long rtcsPCBInit = debugSession.evaluateExpression("_RTCSPCB_init").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("PCB initial"), createTextCell(Long.toString(rtcsPCBInit))}));

    long rtcsPCBGrow = debugSession.evaluateExpression("_RTCSPCB_grow").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("PCB grow"), createTextCell(Long.toString(rtcsPCBGrow))}));

    long rtcsPCBMax = debugSession.evaluateExpression("_RTCSPCB_max").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("PCB max"), createTextCell(Long.toString(rtcsPCBMax))}));

    long rtcsMsgInit = debugSession.evaluateExpression("_RTCS_msgpool_init").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Message pool initial"), createTextCell(Long.toString(rtcsMsgInit))}));

    long rtcsMsgGrow = debugSession.evaluateExpression("_RTCS_msgpool_grow").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Message pool grow"), createTextCell(Long.toString(rtcsMsgGrow))}));

    long rtcsMsgMax = debugSession.evaluateExpression("_RTCS_msgpool_max").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Message pool max"), createTextCell(Long.toString(rtcsMsgMax))}));

    // The socket pool rows follow the same initial, grow and max pattern as the PCB and message
    // pool rows.
    long rtcsSocketInit = debugSession.evaluateExpression("_RTCS_socket_part_init").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Socket pool initial"), createTextCell(Long.toString(rtcsSocketInit))}));

    long rtcsSocketGrow = debugSession.evaluateExpression("_RTCS_socket_part_grow").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Socket pool grow"), createTextCell(Long.toString(rtcsSocketGrow))}));

    long rtcsSocketMax = debugSession.evaluateExpression("_RTCS_socket_part_max").readAsNumber();
    records.add(createRecord(new IDataModelCellData[]{createTextCell("Socket pool max"), createTextCell(Long.toString(rtcsSocketMax))}));

    return new Data(records, problems);
  }
}
