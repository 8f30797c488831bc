/*
 * Builds a table of per-interface IP statistics by walking the network stack's routing radix tree
 * in the target through debugger expressions. getData evaluates the tree root and passes its
 * members to traverse. traverse recurses through the two children of each node, and for a node
 * that holds route data it calls parseDirectNode to walk that route's circular list of direct
 * entries. Each direct entry whose source and destination interface pointers are the same valid
 * address yields one row from parseIpInterfaceStats. Rows therefore appear in tree pre-order, and
 * in list order within each node.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings("nls")
public class MqxIPIFStatsTable extends MqxRtcsTable {
    /**
     * Column identifiers; the order of the createField calls in the constructor, not the order
     * here, sets the column order.
     */
    private static final String IP_INTERFACE = "IP_INTERFACE";
    private static final String IP_TX_TOTAL = "IP_TX_TOTAL";
    private static final String IP_TX_MISSED = "IP_TX_MISSED";
    private static final String IP_TX_DISCARDED = "IP_TX_DISCARDED";
    private static final String IP_TX_ERRORS = "IP_TX_ERRORS";
    private static final String IP_RX_TOTAL = "IP_RX_TOTAL";
    private static final String IP_RX_MISSED = "IP_RX_MISSED";
    private static final String IP_RX_DISCARDED = "IP_RX_DISCARDED";
    private static final String IP_RX_ERRORS = "IP_RX_ERRORS";
    private static final String IP_RX_OCTETS = "IP_RX_OCTETS";
    private static final String IP_RX_UNICAST = "IP_RX_UNICAST";
    private static final String IP_RX_MULTICAST = "IP_RX_MULTICAST";
    private static final String IP_RX_BROADCAST = "IP_RX_BROADCAST";
    private static final String IP_TX_OCTETS = "IP_TX_OCTETS";
    private static final String IP_TX_UNICAST = "IP_TX_UNICAST";
    private static final String IP_TX_MULTICAST = "IP_TX_MULTICAST";
    private static final String IP_TX_BROADCAST = "IP_TX_BROADCAST";
    public static final String ID = "ipif_stats";
    /**
     * The expression ends at the NODE member itself rather than a pointer, so getData reads its
     * structure members without dereferencing it first.
     */
    private static final String radixRoot = "((IP_CFG_STRUCT_PTR) ((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->IP_CFG)->ROUTE_ROOT.NODE";

    /**
     * Columns are positional: parseIpInterfaceStats must add cells in this order, the interface
     * text first, then the eight common counters, then the eight octet and unicast, multicast and
     * broadcast counters.
     */
    public MqxIPIFStatsTable() {
        super(ID, "IP Interface statistics", "Displays per-interface IP statistics", "Displays per-interface IP statistics",
            createField(IP_INTERFACE, "Interface", "The ip interface", IDataModelField.DataType.TEXT),
            createField(IP_TX_TOTAL, "Tx Total", "Total number of IP packets sent", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_TX_MISSED, "Tx missed", "Number of IP packets discarded due to lack of resources", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_TX_DISCARDED, "Tx Discarded", "Number of IP packets discarded" +
                " for all other reasons", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_TX_ERRORS, "TX Errors", "Number of times an internal error occurred", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_RX_TOTAL, "Rx Total", "Total number of received IP packets", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_RX_MISSED, "Rx missed", "Number of IP packets discarded due to lack of resources", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_RX_DISCARDED, "Rx Discarded", "Number of IP packets discarded" +
                " for all other reasons", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_RX_ERRORS, "Rx Errors", "Number of times an internal error occurred", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_RX_OCTETS, "Bytes received", "", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_RX_UNICAST, "Rx Unicast packets", "", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_RX_MULTICAST, "Rx Multicast packets", "", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_RX_BROADCAST, "Rx Broadcast packets", "", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_TX_OCTETS, "Bytes sent", "", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_TX_UNICAST, "Tx Unicast packets", "", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_TX_MULTICAST, "Tx Multicast packets", "", IDataModelField.DataType.NUMBER_DEC),
            createField(IP_TX_BROADCAST, "Tx broadcast packets", "", IDataModelField.DataType.NUMBER_DEC));
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
        // The table reports itself as installed only when the target's debug information contains
        // this symbol.
        return debugSession.symbolExists("IPIF_STATS_PTR");
    }

    @Override
    public Data getData(IDebugSession debugger) throws DebugSessionException {
        final List<IDataModelRecord> records = new ArrayList<>();
        // No problems are ever collected here, so the returned Data carries an empty problem list.
        final List<DataProblem> problems = Collections.emptyList();

        final IExpressionResult radixTreeRoute = debugger.evaluateExpression(radixRoot);
        // Rows are appended into the shared records list by the recursive walk, so the list is
        // complete only after traverse returns.
        traverse(debugger, records, radixTreeRoute.getStructureMembers());

        return new Data(records, problems);
    }

    /**
     * Walks the direct-route list hanging off one IP_ROUTE node and adds a row for each entry
     * whose NETIF and DESTIF are the same valid address.
     */
    private void parseDirectNode(IDebugSession debugger, final List<IDataModelRecord> records, final Map<String, IExpressionResult> ipRoute) throws DebugSessionException {
        final long directHeadAddress = ipRoute.get("DIRECT").readAsAddress().getLinearAddress();
        long currentAddress = directHeadAddress;

        // An invalid head means the route has no direct entries, so no row is added and the loop
        // is never entered.
        if (!isAddressValid(directHeadAddress)) {
            return;
        }

        // The direct routes form a circular list starting at the head entry
        do {
            // The current address is inserted as a decimal number into a cast expression, and the
            // result is then dereferenced to reach the entry's members.
            Map<String, IExpressionResult> directRoute = debugger.evaluateExpression("(IP_ROUTE_DIRECT_PTR)" + currentAddress)
                                                                 .dereferencePointer()
                                                                 .getStructureMembers();
            // The cast keeps the low 32 bits, so 0xC0A80001 becomes -1062731775 with the same bit
            // pattern, and that pattern is what convertToIpAddress receives.
            final int ipAddress = (int) directRoute.get("ADDRESS").readAsNumber();

            final long srcIfAddr = directRoute.get("NETIF").readAsAddress().getLinearAddress();
            final long dstIfAddr = directRoute.get("DESTIF").readAsAddress().getLinearAddress();
            if ((isAddressValid(srcIfAddr)) && (srcIfAddr == dstIfAddr)) {
                // The NETIF member itself, not the entry, is passed on, so the statistics come
                // from the interface structure it points to.
                parseIpInterfaceStats(records, directRoute.get("NETIF"), ipAddress);
            }

            // The loop ends when NEXT is invalid or when it comes back to the head, which stops
            // the walk on a circular list after one full lap.
            currentAddress = directRoute.get("NEXT").readAsNumber();
        } while (isAddressValid(currentAddress) && currentAddress != directHeadAddress);
    }

    /**
     * Pre-order recursive walk: the node's own route data first, then child 0, then child 1, so
     * the recursion depth equals the tree depth in the target.
     */
    private void traverse(IDebugSession debugger, List<IDataModelRecord> records, Map<String, IExpressionResult> radixNode) throws DebugSessionException {
        // CHILD is read as an array whose elements 0 and 1 are the child pointers, and a zero
        // element means there is no child on that side.
        final List<IExpressionResult> children = radixNode.get("CHILD").getArrayElements();

        // DATA holds the node's route pointer, and only a valid address is dereferenced as
        // IP_ROUTE_PTR.
        if (isAddressValid(radixNode.get("DATA").readAsNumber())) {
            final Map<String, IExpressionResult> ipRoute = radixNode.get("DATA")
                                                                   .dereferencePointer("IP_ROUTE_PTR")
                                                                   .getStructureMembers();
            parseDirectNode(debugger, records, ipRoute);
        }

        if (children.get(0).readAsNumber() != 0) {
            traverse(debugger, records, children.get(0).dereferencePointer("IPRADIX_NODE_PTR").getStructureMembers());
        }

        if (children.get(1).readAsNumber() != 0) {
            traverse(debugger, records, children.get(1).dereferencePointer("IPRADIX_NODE_PTR").getStructureMembers());
        }
    }

    /**
     * Adds one row for the interface reached through the given NETIF pointer, labelled with the
     * route entry's address.
     */
    private void parseIpInterfaceStats(final List<IDataModelRecord> records, final IExpressionResult ipCfgPtr, final int ipAddress) throws DebugSessionException {
        // STATS is embedded in the interface structure and COMMON is embedded in STATS, so only
        // the first step dereferences a pointer.
        final Map<String, IExpressionResult> ipIfCfg = ipCfgPtr.dereferencePointer("IP_IF_PTR").getStructureMembers();
        final Map<String, IExpressionResult> ipIfStats = ipIfCfg.get("STATS").getStructureMembers();
        final Map<String, IExpressionResult> commonIpIfStats = ipIfStats.get("COMMON").getStructureMembers();

        // Cells must follow the constructor's field order: the eight common counters come from
        // COMMON, and the remaining eight come directly from STATS.
        records.add(createRecord(new IDataModelCellData[] {
            createTextCell(convertToIpAddress(ipAddress)),
            createNumberCell(commonIpIfStats.get("ST_TX_TOTAL").readAsNumber()),
            createNumberCell(commonIpIfStats.get("ST_TX_MISSED").readAsNumber()),
            createNumberCell(commonIpIfStats.get("ST_TX_DISCARDED").readAsNumber()),
            createNumberCell(commonIpIfStats.get("ST_TX_ERRORS").readAsNumber()),
            createNumberCell(commonIpIfStats.get("ST_RX_TOTAL").readAsNumber()),
            createNumberCell(commonIpIfStats.get("ST_RX_MISSED").readAsNumber()),
            createNumberCell(commonIpIfStats.get("ST_RX_DISCARDED").readAsNumber()),
            createNumberCell(commonIpIfStats.get("ST_RX_ERRORS").readAsNumber()),
            createNumberCell(ipIfStats.get("ST_RX_OCTETS").readAsNumber()),
            createNumberCell(ipIfStats.get("ST_RX_UNICAST").readAsNumber()),
            createNumberCell(ipIfStats.get("ST_RX_MULTICAST").readAsNumber()),
            createNumberCell(ipIfStats.get("ST_RX_BROADCAST").readAsNumber()),
            createNumberCell(ipIfStats.get("ST_TX_OCTETS").readAsNumber()),
            createNumberCell(ipIfStats.get("ST_TX_UNICAST").readAsNumber()),
            createNumberCell(ipIfStats.get("ST_TX_MULTICAST").readAsNumber()),
            createNumberCell(ipIfStats.get("ST_TX_BROADCAST").readAsNumber())}));
    }
}
