/*
 * Lists the sockets on the RTCS socket list, one row each. getData starts at SOCKET_HEAD and
 * follows NEXT members, and parseSocketStatistics turns each socket whose VALID matches the marker
 * into a row. The class extends MqxRtcsTable for its pointer check and IP formatting. The protocol
 * is chosen by which control block pointer is valid, UDP first and then TCP.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.datamodel.IDataModelCellData;
import com.belbelio.debug.extension.datamodel.IDataModelField;
import com.belbelio.debug.extension.datamodel.IDataModelRecord;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.os.mqx.MappedValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MqxSocketSummaryTable extends MqxRtcsTable {
    private static final String SOCKET_HANDLE = "SOCKET_HANDLE";
    private static final String SOCKET_TYPE = "SOCKET_TYPE";
    private static final String SOCKET_STATE = "SOCKET_STATE";
    private static final String SOCKET_LOCAL_HOST = "SOCKET_LOCAL_HOST";
    private static final String SOCKET_LOCAL_PORT = "SOCKET_LOCAL_PORT";
    private static final String SOCKET_REMOTE_HOST = "SOCKET_REMOTE_HOST";
    private static final String SOCKET_REMOTE_PORT = "SOCKET_REMOTE_PORT";
    private static final String SOCKET_ERROR = "SOCKET_ERROR";

    public static final String ID = "socket_summary";
    /**
     * SOCKET_HEAD is the pointer to the first socket. getData reads it and then moves along each
     * socket's NEXT member.
     */
    private static final String tableReference = "((SOCKET_CONFIG_STRUCT_PTR) ((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->SOCKET_CFG)->SOCKET_HEAD";

    public MqxSocketSummaryTable() {
        super(ID,
                "Socket Summary",
                "Displays summary of sockets",
                "Displays summary of sockets",
                createField(SOCKET_HANDLE, "Handle", "", IDataModelField.DataType.TEXT),
                createField(SOCKET_TYPE, "Type", "", IDataModelField.DataType.TEXT),
                createField(SOCKET_STATE, "State", "", IDataModelField.DataType.TEXT),
                createField(SOCKET_LOCAL_HOST, "Local Host", "", IDataModelField.DataType.TEXT),
                createField(SOCKET_LOCAL_PORT, "Local Port", "", IDataModelField.DataType.NUMBER_DEC),
                createField(SOCKET_REMOTE_HOST, "Remote Host ", "", IDataModelField.DataType.TEXT),
                createField(SOCKET_REMOTE_PORT, "Remote Port", "", IDataModelField.DataType.NUMBER_DEC),
                createField(SOCKET_ERROR, "Error", "", IDataModelField.DataType.TEXT)
        );
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
        return debugSession.symbolExists("RTCS_DATA_PTR");
    }

    @Override
    public Data getData(IDebugSession debugger) throws DebugSessionException {
        List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
        List<DataProblem> problems = new ArrayList<DataProblem>();

        // Default validity marker, used when the target does not provide the symbol
        long socketValid = 1381253971L;
        // A target that defines SOCKET_VALID overrides the default marker.
        if (debugger.symbolExists("SOCKET_VALID")) {
            socketValid = debugger.evaluateExpression("SOCKET_VALID").readAsNumber();
        }

        IExpressionResult queuePointer = debugger.evaluateExpression(tableReference);
        // The walk ends when the next pointer is 0 or 0xffffffff, the two values isAddressValid
        // rejects.
        while (isAddressValid(queuePointer.readAsNumber())) {
            IExpressionResult socket_context_struct = queuePointer.dereferencePointer("SOCKET_STRUCT_PTR");
            Map<String, IExpressionResult> socketStruct = socket_context_struct.getStructureMembers();
            // A socket whose VALID does not match the marker is skipped without adding a problem.
            int validStatus = (int) socketStruct.get("VALID").readAsNumber();
            if (validStatus == socketValid)
                parseSocketStatistics(records, queuePointer);

            // NEXT is read whether or not the socket was valid, so one bad entry does not end the
            // walk.
            queuePointer = socketStruct.get("NEXT");
        }
        return new Data(records, problems);
    }

    /**
     * socketCtx is the list pointer itself. It is dereferenced again here, and its address value
     * becomes the Handle cell.
     */
    private void parseSocketStatistics(List<IDataModelRecord> records, IExpressionResult socketCtx) throws DebugSessionException {
        Map<String, IExpressionResult> socketStruct = socketCtx.dereferencePointer("SOCKET_STRUCT_PTR").getStructureMembers();
        String type = "Unknown";
        String state = "";
        String localAddress = "";
        // If neither control block is valid, the row keeps these defaults: type Unknown, empty
        // state and hosts, local port -1 and remote port 0.
        long localPort = -1;
        String remoteAddress = "";
        long remotePort = 0;
        String error = socketErroToString(socketStruct.get("ERROR_CODE").readAsNumber());

        IExpressionResult ucbStructPtr = socketStruct.get("UCB_PTR");
        IExpressionResult tcbStructPtr = socketStruct.get("TCB_PTR");

        // The UDP block is tested first, so a socket with both pointers valid is shown as UDP.
        if (isAddressValid(ucbStructPtr.readAsNumber())) {
            Map<String, IExpressionResult> ucb = socketStruct.get("UCB_PTR").dereferencePointer("UCB_STRUCT_PTR").getStructureMembers();
            // The same STATE member is translated through a UDP-specific or TCP-specific mapping
            // table.
            state = MappedValues.getValueString("rtcs_UDP_SOCKET_STATE", socketStruct.get("STATE").readAsNumber());
            type = "UDP";
            localAddress = convertToIpAddress((int) ucb.get("IPADDR").readAsNumber());
            localPort = ucb.get("PORT").readAsNumber();
            remoteAddress = convertToIpAddress((int) ucb.get("REMOTE_HOST").readAsNumber());
            remotePort = ucb.get("REMOTE_PORT").readAsNumber();
        } else if (isAddressValid(tcbStructPtr.readAsNumber())) {
            Map<String, IExpressionResult> tcb = socketStruct.get("TCB_PTR").dereferencePointer("TCB_STRUCT_PTR").getStructureMembers();
            state = MappedValues.getValueString("rtcs_TCB_STATE", socketStruct.get("STATE").readAsNumber());
            type = "TCP";
            // TCB members use lower-case names, unlike the UCB members above.
            localAddress = convertToIpAddress((int) tcb.get("local_host").readAsNumber());
            localPort = tcb.get("local_port").readAsNumber();
            remoteAddress = convertToIpAddress((int) tcb.get("remote_host").readAsNumber());
            remotePort = tcb.get("remote_port").readAsNumber();
        }

        // The handle shown is the socket pointer's value from readAsAddress.
        records.add(createRecord(createTextCell(socketCtx.readAsAddress().toString()),
                createTextCell(type),
                createTextCell(state),
                createTextCell(localAddress),
                createNumberCell(localPort),
                createTextCell(remoteAddress),
                createNumberCell(remotePort),
                createTextCell(error)));
    }

    /**
     * Error code 0 shows as "OK". Any other code is looked up in the rtcs_TASK_ERROR_CODE mapping.
     */
    private String socketErroToString(long errorCode) {
        if (errorCode == 0)
            return "OK";
        else
            return MappedValues.getHexValueString("rtcs_TASK_ERROR_CODE", errorCode, 1);
    }
}
