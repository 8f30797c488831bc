/*
 * Shows the RTCS socket configuration as a two-row property/value table. getData casts the RTCS
 * data in IO_COMPONENTS[1] to reach its SOCKET_CFG pointer, dereferences it, and reports
 * INITIALIZED and CURRENT_SOCKETS as decimal text. No problems are ever added.
 * isComponentInstalled offers the table only when the RTCS_DATA_PTR symbol exists.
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

public class MqxSocketConfigTable extends MqxGenericTable {
    public static final String ID = "socket_config";
    /**
     * The casts let the debugger read SOCKET_CFG through the socket config struct type instead of
     * the raw IO component slot.
     */
    private static final String tableReference = "(SOCKET_CONFIG_STRUCT_PTR) ((RTCS_DATA_PTR) _mqx_kernel_data->IO_COMPONENTS[1])->SOCKET_CFG";

    public MqxSocketConfigTable() {
        super(ID,
                "Socket Config",
                "Displays Socket information",
                "Displays Socket information",
                createField("SOCKET_PROPERTY", "Property", "", IDataModelField.DataType.TEXT),
                createField("SOCKET_PROPERTY_VALUE", "Value", "", IDataModelField.DataType.TEXT));
    }

    @Override
    public boolean isComponentInstalled(IDebugSession debugSession) throws DebugSessionException {
        return debugSession.symbolExists("RTCS_DATA_PTR");
    }

    @Override
    public Data getData(IDebugSession debugSession) throws DebugSessionException {
        List<IDataModelRecord> records = new ArrayList<IDataModelRecord>();
        List<DataProblem> problems = new ArrayList<DataProblem>();
        IExpressionResult queuePointer = debugSession.evaluateExpression(tableReference);
        Map<String, IExpressionResult> socketConfig = queuePointer.dereferencePointer().getStructureMembers();

        // The raw number is shown, not a yes/no. For example, a stored 1 shows as "1".
        long areSocketsInitialized = socketConfig.get("INITIALIZED").readAsNumber();
        records.add(createRecord(createTextCell("Initialized"),
                createTextCell(Long.toString(areSocketsInitialized))));

        // The current number of sockets, shown as decimal text, for example "3".
        long socketCount = socketConfig.get("CURRENT_SOCKETS").readAsNumber();
        records.add(createRecord(createTextCell("Total socket count"),
                createTextCell(Long.toString(socketCount))));

        return new Data(records, problems);
    }
}
