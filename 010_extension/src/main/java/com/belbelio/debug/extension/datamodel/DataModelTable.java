/*
 * Base for tables whose subclasses supply getRecords. The field schema is fixed at construction.
 * createRecord turns one row of cell values, given in field order, into a record that looks cells
 * up by field ID. The static helpers build fields and cells, so subclasses can declare columns and
 * fill rows without naming the concrete classes.
 */
package com.belbelio.debug.extension.datamodel;

import com.belbelio.debug.extension.IAddress;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An DataModelTable is a base class for a table in a result list.
 */
public abstract class DataModelTable implements IDataModelTable {
    
    private final String id;
    private final String title;
    private final String description;
    private final String help;
    private final List<IDataModelField> fields;

    /**
     * Creates a table with the given fields.
     * 
     * @param id the table ID
     * @param title the table title
     * @param description the table description
     * @param help the table help
     * @param fields the table fields
     */
    public DataModelTable(String id, String title, String description, String help, IDataModelField... fields) {
        if (id == null)
            throw new NullPointerException("id can't be null");
        if (title == null)
            throw new NullPointerException("title can't be null");

        this.id = id;
        this.title = title;
        this.description = description;
        this.help = help;
        // The clone stops later edits to the caller's array from changing the field order, which
        // createRecord relies on to pair each cell with its column.
        this.fields = (fields != null) ? Arrays.asList(fields.clone()) : Collections.emptyList();
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getHelp() {
        return this.help;
    }

    public List<IDataModelField> getFields() {
        return Collections.unmodifiableList(this.fields);
    }

    protected IDataModelRecord createRecord(final IDataModelCellData... data) {
        // Each record needs exactly one cell per field; for a table with three fields, passing two
        // cells throws here. The cells themselves may be null.
        if (data.length != this.fields.size())
            throw new IllegalArgumentException("inadequate number of cell values: expected " + this.fields.size()
                    + " elements, got " + data.length);

        return new IDataModelRecord() {
            @Override
            public IDataModelCellData getCellData(IDataModelField field) {
                // The lookup matches by ID, not by identity, so any field object with a schema ID
                // matches. For fields [name, size], asking for size returns data[1]; a field that
                // isn't in the schema gives null.
                for (int ii = 0; ii < fields.size(); ++ii) {
                    if (fields.get(ii).getId().equals(field.getId())) {
                        return data[ii];
                    }
                }
                return null;
            }
        };
    }

    /**
     * These helpers forward to the DataModelField factories and the cell data constructors;
     * createField yields a column that is visible by default and can be hidden.
     */
    public static IDataModelField createPrimaryField(String fieldId, String title, String description,
            IDataModelField.DataType dataType) {
        return DataModelField.primary(fieldId, title, description, dataType);
    }
    
    public static IDataModelField createLinkedField(String fieldId, String title, String description,
            IDataModelField.DataType dataType, String linkedTableId) {
        return DataModelField.linked(fieldId, title, description, dataType, linkedTableId);
    }

    public static IDataModelField createHiddenField(String fieldId, String title, String description, IDataModelField.DataType dataType) {
        return DataModelField.hidden(fieldId, title, description, dataType);
    }

    public static IDataModelField createField(String fieldId, String title, String description, IDataModelField.DataType dataType) {
        return DataModelField.regular(fieldId, title, description, dataType);
    }

    public static IDataModelCellData createTextCell(String value) {
        return new TextCellData(value);
    }

    public static IDataModelCellData createNumberCell(Number value) {
        return new NumberCellData(value);
    }

    public static IDataModelCellData createAddressCell(IAddress value) {
        return new AddressCellData(value);
    }
}
