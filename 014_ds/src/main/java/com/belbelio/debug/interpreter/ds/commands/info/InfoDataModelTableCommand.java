/*
 * Answers 'info <dataID> <tableID>' by reading the table's records for the current execution
 * context and rendering them as a text table. Headers come from each field's title, and every row
 * walks the same field list in the same order, so cell i always belongs to column i. Each cell is
 * turned into text by its field's data type and, for numbers, by its format; missing values show
 * as empty cells. A read that reports an error adds an error to the result instead of a table.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.datamodel.DataType;
import com.belbelio.debug.core.interfaces.datamodel.Format;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelCellData;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelField;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelRecord;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.debug.core.interfaces.datamodel.IDataTableContent;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.TableRenderer;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.HexNumberHelper;

import java.util.List;

/**
 * 'info <dataID> <tableID>' - return the information and values stored in the
 * data model table.
 */
public class InfoDataModelTableCommand
    extends AbstractDSCommand {

    /**
     * The field definitions of this table drive both the headers and the cell conversion.
     */
    private final IDataModelTable table;

    public InfoDataModelTableCommand(ParsedCommand pe, ICommandHandle handle, IDataModelTable table) {
        super(pe, handle);
        this.table = table;
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
        throws DebugException {

        ICommandResult result = getCommandResult();

        TableRenderer renderer = new TableRenderer(getHeaders());
        // Records are fetched for the execution context the command runs in, so the same table can
        // show different rows for different contexts.
        IDataTableContent dataTable = context.getDataModelControl().getRecords(execContext, table);
        // On error no partial table is added; the message carries the table ID and the reported
        // error.
        if (!dataTable.hasError()) {
            for (IDataModelRecord record : dataTable.getRecords()) {
                renderer.addRow(getRow(record));
            }
            result.addInfo(new UnlocalisedMessage(renderer.toString()));
        } else {
            DebugException error = new DebugException(Messages.CANNOT_READ_DATA_TABLE.format(table.getID(), dataTable.getError()));
            result.addError(error);
        }

        return result;
    }

    private String[] getHeaders() {
        List<IDataModelField> fields = table.getFields();
        // The array is sized to the field count, so there is one header per column.
        String[] cells = new String[fields.size()];
        int i = 0;
        for (IDataModelField field : table.getFields()) {
            cells[i++] = field.getTitle();
        }
        return cells;
    }

    private String[] getRow(IDataModelRecord record) {
        List<IDataModelField> fields = table.getFields();
        String[] cells = new String[fields.size()];
        int i = 0;
        for (IDataModelField field : table.getFields()) {
            // Each cell's data is looked up in the record by field object, keeping the order of
            // table.getFields().
            cells[i++] = getCell(field, record.getCellData(field));
        }
        return cells;
    }

    private String getCell(IDataModelField field, IDataModelCellData cell) {
        switch (field.getDataType()) {
            case TEXT: {
                String text = cell.getText();
                if (text == null) {
                    text = "";
                }
                return text;
            }
            case NUMBER: {
                Number number = cell.getNumber();
                // A null number gives an empty cell before the format is consulted.
                if (number == null) {
                    return "";
                }

                Format format = field.getFormat();
                switch (format) {
                    case DECIMAL:
                        return number.toString();
                    case HEX:
                        // longValue drops any fraction, so a value of 255.7 prints as the hex form
                        // of 255.
                        return HexNumberHelper.longToHexString(number.longValue());
                    case PERCENT:
                        // For example, 42 becomes "42%"; no scaling is applied.
                        return number.toString() + "%";
                    default:
                        // Formats other than these three print nothing.
                        return "";
                }
            }
            case ADDRESS: {
                IAddress address = cell.getAddress();
                if (address == null) {
                    return "";
                }

                return address.toString();
            }
        }
        // Data types not handled above also give an empty cell.
        return "";
    }
}
