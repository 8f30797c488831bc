/*
 * Collects counters and list lengths from the RTCS TCP configuration structure in target memory
 * and shows each one as a Property/Value text row. getData evaluates tableReference once and
 * dereferences it as TCP_CFG_STRUCT_PTR. It reads scalar members directly and hands linked-list
 * heads to getListSize, together with the ListType that describes their node type. Rows are
 * appended in a fixed order, so the display order is the order of the reads in getData.
 * isComponentInstalled only checks that the TCP_CFG_STRUCT_PTR symbol exists, and that is the type
 * getData needs for its dereference.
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

/**
 * Loads and displays TCP information table
 */
public class MqxTCPConfigTable extends MqxRtcsTable {
    public static final String ID = "tcp_config";

    /**
     * An enum to represent the possible types of linked lists processed.
     */
    private enum ListType {
        /**
         * Each constant pairs the C pointer type used to cast a node with the name of that node's
         * link member; TcpParm's link member is the uppercase NEXT, unlike the other three.
         */
        Rchunked("Rchunk *", "next"),
        TimeQ("TimeQ *", "next"),
        SbufNode("SbufNode *", "next"),
        TcpParm("TCP_PARM *", "NEXT");

        private final String pointerType;
        private final String nextMember;

        ListType(String pointerType, String nextMember) {
            this.pointerType = pointerType;
            this.nextMember = nextMember;
        }

        public String getPointerType() {
            return pointerType;
        }

        public String getNextMember() {
            return nextMember;
        }
    }

    /**
     * Takes the second entry of the kernel's IO_COMPONENTS array, casts it to the RTCS data
     * pointer and selects its TCP_CFG member; getData then dereferences the result with
     * TCP_CFG_STRUCT_PTR as the type.
     */
    private static final String tableReference = "((RTCS_DATA_PTR) (_mqx_kernel_data->IO_COMPONENTS[1]))->TCP_CFG";

    public MqxTCPConfigTable() {
        super(
            ID,
            "TCP Config",
            "Displays TCP information",
            "Displays TCP information",
            createField("TCP_PROPERTY", "Property", "", IDataModelField.DataType.TEXT),
            createField("TCP_PROPERTY_VALUE", "Value", "", IDataModelField.DataType.TEXT));
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
        return debugSession.symbolExists("TCP_CFG_STRUCT_PTR");
    }

    @Override
    public Data getData(IDebugSession debugSession) throws DebugSessionException {
        List<IDataModelRecord> records = new ArrayList<>();
        List<DataProblem> problems = new ArrayList<>();

        Map<String,IExpressionResult> tcpConfig = debugSession.evaluateExpression(tableReference).
                dereferencePointer("TCP_CFG_STRUCT_PTR").getStructureMembers();

        // A member name absent from this map gives null, and the call on it fails before any row
        // is built.
        long openConn = tcpConfig.get("CONN_COUNT").readAsNumber();
        records.add(createRecord(createTextCell("Open connections"), createTextCell(Long.toString(openConn))));

        long halfOpenConn = tcpConfig.get("HALF_OPEN_TCB_COUNT").readAsNumber();
        records.add(createRecord(createTextCell("Half-Open connections"), createTextCell(Long.toString(halfOpenConn))));

        // Active rx chunk blocks
        int rxChunkBlocks = getListSize(tcpConfig.get("Rchunkhead"), ListType.Rchunked);
        records.add(createRecord(createTextCell("Active Rx Chunk Blocks"), createTextCell(Integer.toString(rxChunkBlocks))));

        // Free rx chunk block list
        int rxFreeChunkBlocks = getListSize(tcpConfig.get("Rchunkfree"), ListType.Rchunked);
        records.add(createRecord(createTextCell("Free Rx Chunk blocks"), createTextCell(Integer.toString(rxFreeChunkBlocks))));

        // Active send chunk blocks
        int activeSendBuff = getListSize(tcpConfig.get("SbufNodehead"), ListType.SbufNode);
        records.add(createRecord(createTextCell("Active Send Buffer Chains"), createTextCell(Integer.toString(activeSendBuff))));

        // Free send buffer chunk list
        int freeSendBuff = getListSize(tcpConfig.get("SbufNodefree"), ListType.SbufNode);
        records.add(createRecord(createTextCell("Free Send Buffer Chains"), createTextCell(Integer.toString(freeSendBuff))));

        // Next Free Port
        long nextPort = tcpConfig.get("next_port").readAsNumber();
        // next_port is shown as its raw number and is not checked against any range.
        records.add(createRecord(createTextCell("Next port to assign"),createTextCell(Long.toString(nextPort))));

        // RTCs timeout queue entries
        int timeoutQEntries = getListSize(tcpConfig.get("qh"), ListType.TimeQ);
        records.add(createRecord(createTextCell("Timeout Queue Entries"),createTextCell(Integer.toString(timeoutQEntries))));


        // Expired TCP timers
        // Delayed ACK
        long delayedAckTimers = tcpConfig.get("acktq").readAsNumber();
        // These four timer members are not walked as lists; any non-zero value shows Yes and zero
        // shows No.
        records.add(createRecord(createTextCell("Expired Delayed ACK timers"), createTextCell(delayedAckTimers != 0 ? "Yes" : "No")));

        // Rexmit/Probe/Time wait
        long xmitTimers = tcpConfig.get("xmittq").readAsNumber();
        records.add(createRecord(createTextCell("Expired rexmit/probe/timewait"), createTextCell(xmitTimers != 0 ? "Yes" : "No")));

        // Ack of Transmission Timers
        long ackTxTimers = tcpConfig.get("sndtq").readAsNumber();
        records.add(createRecord(createTextCell("Expired ack-of-transmission timers"), createTextCell(ackTxTimers != 0 ? "Yes" : "No")));

        // Receive Timeout Timers
        long rcvTimeoutTimers = tcpConfig.get("rcvtq").readAsNumber();
        records.add(createRecord(createTextCell("Expired receive timeout timers"), createTextCell(rcvTimeoutTimers != 0 ? "Yes" : "No")));

        // Pending Open Requests
        long pendingCons = getListSize(tcpConfig.get("OPENS"), ListType.TcpParm);
        // getListSize returns an int, as for the other list counts; it is widened to long here
        // only to go through Long.toString.
        records.add(createRecord(createTextCell("Pending Open Requests"), createTextCell(Long.toString(pendingCons))));

        // problems is never filled in this method, so the result always carries an empty problem
        // list.
        return new Data(records, problems);
    }

    /**
     * Gets the size of the linked list starting at the given head.
     * @param listHead the head of the list
     * @param listType the type of the list
     * @return the list size
     * @throws DebugSessionException on error
     */
    private int getListSize(IExpressionResult listHead, ListType listType) throws DebugSessionException {
        // Returns 0 when the head value itself fails isAddressValid.
        int count = 0;

        IExpressionResult currentEntry = listHead;
        // The pointer value is tested before it is dereferenced, so the node value that fails the
        // check is never read as a structure.
        while ( isAddressValid(currentEntry.readAsNumber()) ) {
            count++;
            // Each step casts the current pointer to the list's node type, takes its members and
            // moves to the link member. For example, a three-node list counts 1, 2, 3 and stops
            // when the third node's link fails isAddressValid.
            currentEntry = currentEntry.dereferencePointer(listType.getPointerType()).
                    getStructureMembers().get(listType.getNextMember());
        }

        return count;
    }
}
