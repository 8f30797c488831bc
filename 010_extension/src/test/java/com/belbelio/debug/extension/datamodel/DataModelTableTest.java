/*
 * Tests the data model through a minimal Table subclass that has no records. The cases cover cell
 * lookup by field id, the check that a record has one cell per field, the default visibility of
 * regular and hidden fields, and table lookup by id in a DataModel.
 */
package com.belbelio.debug.extension.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.debug.extension.IDebugSession;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The rules of the OS extensions' data model: records hold one cell per field, found by the
 * field's id, and models find their tables by id.
 */
public class DataModelTableTest {

    private static class Table extends DataModelTable {
        Table(String id, IDataModelField... fields) {
            // Uses the id for both of the first two constructor arguments and null for the next
            // two.
            super(id, id, null, null, fields);
        }

        @Override
        public List<IDataModelRecord> getRecords(IDebugSession debugSession) {
            return Collections.emptyList();
        }
    }

    @Test
    public void recordsHoldOneCellPerFieldFoundById() {
        Table table = new Table("tasks", DataModelTable.createPrimaryField("ID", "Id", null, IDataModelField.DataType.NUMBER_HEX),
                DataModelTable.createField("NAME", "Name", null, IDataModelField.DataType.TEXT));
        IDataModelRecord record = table.createRecord(DataModelTable.createNumberCell(7), DataModelTable.createTextCell("idle"));

        // The lookup field shares only the id NAME with the table's field, not its title, and
        // still finds the idle cell, so matching goes by id.
        assertEquals("idle", record.getCellData(DataModelTable.createField("NAME", "Other title", null, IDataModelField.DataType.TEXT)).getText());
        // An id the table lacks gives null rather than an exception.
        assertNull(record.getCellData(DataModelTable.createField("STATE", "State", null, IDataModelField.DataType.TEXT)));
        try {
            // One cell for two fields is refused with an IllegalArgumentException whose message
            // gives both counts.
            table.createRecord(DataModelTable.createNumberCell(7));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("inadequate number of cell values: expected 2 elements, got 1", e.getMessage());
        }
    }

    @Test
    public void fieldsThatCouldNeverBeShownAreMadeVisible() {
        // Both flags are false, which the test name calls a field that could never be shown, and
        // regular still makes it visible by default.
        IDataModelField field = DataModelField.regular("F", "F", null, IDataModelField.DataType.TEXT, false, false);
        assertTrue(field.isVisibleByDefault());
        // A hidden field stays invisible by default.
        assertFalse(DataModelField.hidden("H", "H", null, IDataModelField.DataType.TEXT).isVisibleByDefault());
    }

    @Test
    public void theFirstTableWithTheIdIsFound() {
        Table first = new Table("tasks");
        // Both tables have the id tasks; lookup must return the one passed first.
        DataModel model = new DataModel("os", "OS", null, null, null, first, new Table("tasks"));
        assertSame(first, model.getTable("tasks"));
        // An unknown id gives null.
        assertNull(model.getTable("queues"));
    }
}
