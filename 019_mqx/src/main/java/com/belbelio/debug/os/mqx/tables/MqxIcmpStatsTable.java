/*
 * Shows the ICMP counters of the network stack as a two-column property and value table read from
 * the target through debugger expressions. getData evaluates an expression that yields a pointer
 * to the ICMP configuration structure and dereferences it. It then hands the structure's members
 * to parseICMPStatistics, which adds one row per counter in a fixed order. Each row pairs a
 * display label with a number read from either the shared COMMON block or the ICMP-specific STATS
 * block.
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

@SuppressWarnings("nls")
public class MqxIcmpStatsTable extends MqxRtcsTable {
    /**
     * Identifiers of the two columns; the property column holds a fixed label and the value column
     * holds a decimal counter.
     */
    private static final String ICMP_PROPERTY = "ICMP_PROPERTY";
    private static final String ICMP_VALUE = "ICMP_VALUE";
    public static final String ID = "icmp_stats";
    /**
     * The expression evaluates to a pointer, which is why getData dereferences the result before
     * reading members.
     */
    private static final String tableReference = "((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->ICMP_CFG";

    /**
     * Only two columns are declared, so every record built in parseICMPStatistics must contain
     * exactly a text cell followed by a number cell.
     */
    public MqxIcmpStatsTable() {
        super(ID, "ICMP Statistics", "Displays ICMP statistics", "Displays ICMP statistics",
            createField(ICMP_PROPERTY, "Property", "", IDataModelField.DataType.TEXT),
            createField(ICMP_VALUE, "Value", "", IDataModelField.DataType.NUMBER_DEC));
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
        // The table counts as installed only when the debug information defines the ICMP
        // configuration pointer type.
        return debugSession.symbolExists("ICMP_CFG_STRUCT_PTR");
    }

    @Override
    public Data getData(IDebugSession debugger) throws DebugSessionException {
        final List<IDataModelRecord> records = new ArrayList<>();
        // Nothing is ever added to this list, so the returned Data reports no problems.
        final List<DataProblem> problems = new ArrayList<>();

        // Dereferencing with the named pointer type gives a structure whose members include STATS.
        final IExpressionResult icmpCfg = debugger.evaluateExpression(tableReference).dereferencePointer("ICMP_CFG_STRUCT_PTR");
        parseICMPStatistics(records, icmpCfg.getStructureMembers());
        return new Data(records, problems);
    }

    /**
     * Adds rows in display order: the eight common counters, then the ICMP-specific receive
     * counters, then the ICMP-specific transmit counters.
     */
    private void parseICMPStatistics(final List<IDataModelRecord> records, final Map<String, IExpressionResult> icmpCfg) throws DebugSessionException {
        // STATS and COMMON are embedded structures, so their members are read directly without
        // another dereference.
        final Map<String, IExpressionResult> icmpStats = icmpCfg.get("STATS").getStructureMembers();
        final Map<String, IExpressionResult> icmpCommonStats = icmpStats.get("COMMON").getStructureMembers();

        // Each member name must exist in the target structure; an absent name makes get return
        // null, and the following readAsNumber call then throws a NullPointerException.
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Total"), createNumberCell(icmpCommonStats.get("ST_RX_TOTAL").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Missed"), createNumberCell(icmpCommonStats.get("ST_RX_MISSED").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Discarded"), createNumberCell(icmpCommonStats.get("ST_RX_DISCARDED").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Errors"), createNumberCell(icmpCommonStats.get("ST_RX_ERRORS").readAsNumber())}));

        // The transmit counters of the common block follow the four receive counters, so receive
        // rows always come first within the common group.
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Total"), createNumberCell(icmpCommonStats.get("ST_TX_TOTAL").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Missed"), createNumberCell(icmpCommonStats.get("ST_TX_MISSED").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Discarded"), createNumberCell(icmpCommonStats.get("ST_TX_DISCARDED").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Errors"), createNumberCell(icmpCommonStats.get("ST_TX_ERRORS").readAsNumber())}));

        // From here on the counters come from the ICMP-specific STATS structure rather than
        // COMMON, starting with the receive side.
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Bad Code"), createNumberCell(icmpStats.get("ST_RX_BAD_CODE").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Bad Checksum"), createNumberCell(icmpStats.get("ST_RX_BAD_CHECKSUM").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Small datagrams"), createNumberCell(icmpStats.get("ST_RX_SMALL_DGRAM").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Non-gw redirects"), createNumberCell(icmpStats.get("ST_RX_RD_NOTGATE").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Destination Unreachable"), createNumberCell(icmpStats.get("ST_RX_DESTUNREACH").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Time Exceeds"), createNumberCell(icmpStats.get("ST_RX_TIMEEXCEED").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Parameter problem"), createNumberCell(icmpStats.get("ST_RX_PARMPROB").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Source Quench"), createNumberCell(icmpStats.get("ST_RX_SRCQUENCH").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Redirects"), createNumberCell(icmpStats.get("ST_RX_REDIRECT").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Echo Requests"), createNumberCell(icmpStats.get("ST_RX_ECHO_REQ").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Echo Replies"), createNumberCell(icmpStats.get("ST_RX_ECHO_REPLY").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Timestamp Requests"), createNumberCell(icmpStats.get("ST_RX_TIME_REQ").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Timestamp Replies"), createNumberCell(icmpStats.get("ST_RX_TIME_REPLY").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Information Requests"), createNumberCell(icmpStats.get("ST_RX_INFO_REQ").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Information Replies"), createNumberCell(icmpStats.get("ST_RX_INFO_REPLY").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Rx Others"), createNumberCell(icmpStats.get("ST_RX_OTHER").readAsNumber())}));

        // The transmit side mirrors the receive message types in the same order, except that it
        // has no counters for bad code, bad checksum, small datagrams or non-gateway redirects.
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Destination Unreachable"), createNumberCell(icmpStats.get("ST_TX_DESTUNREACH").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Time Exceeded"), createNumberCell(icmpStats.get("ST_TX_TIMEEXCEED").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Parameter Problem"), createNumberCell(icmpStats.get("ST_TX_PARMPROB").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Source Quench"), createNumberCell(icmpStats.get("ST_TX_SRCQUENCH").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Redirects"), createNumberCell(icmpStats.get("ST_TX_REDIRECT").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Echo Requests"), createNumberCell(icmpStats.get("ST_TX_ECHO_REQ").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Echo Replies"), createNumberCell(icmpStats.get("ST_TX_ECHO_REPLY").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Timestamp Requests"), createNumberCell(icmpStats.get("ST_TX_TIME_REQ").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Timestamp Replies"), createNumberCell(icmpStats.get("ST_TX_TIME_REPLY").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Information Requests"), createNumberCell(icmpStats.get("ST_TX_INFO_REQ").readAsNumber())}));
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Information Replies"), createNumberCell(icmpStats.get("ST_TX_INFO_REPLY").readAsNumber())}));
        // This is the last row, so the table has eight common rows, fifteen receive rows and
        // twelve transmit rows, thirty-five in all.
        records.add(createRecord(new IDataModelCellData[] {createTextCell("Tx Others"), createNumberCell(icmpStats.get("ST_TX_OTHER").readAsNumber())}));
    }
}
