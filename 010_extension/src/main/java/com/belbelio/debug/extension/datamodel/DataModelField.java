/*
 * Describes one table column. The constructor is private, so fields are built only through the
 * static factories, and each factory sets a fixed combination of flags; a null ID, title or data
 * type is rejected by the constructor's checks.
 */
package com.belbelio.debug.extension.datamodel;

/**
 * A DataModelField is a column in a table.
 */
public class DataModelField implements IDataModelField {
    private final String id;
    private final String title;
    private final String description;
    private final boolean isVisibleByDefault;
    private final boolean isHideable;
    private final boolean isPrimaryId;
    private final String linkedTableId;
    private final DataType dataType;

    /**
     * Accepts any combination of flags without checking them; the factories below are what keep
     * the combinations consistent.
     */
    private DataModelField(String fieldId, String title, String description, boolean isVisibleByDefault, boolean isHideable,
            boolean isPrimaryId, String linkedId, DataType dataType) {
        if (fieldId == null)
            throw new NullPointerException("id can't be null");
        if (title == null)
            throw new NullPointerException("title can't be null");
        if (dataType == null)
            throw new NullPointerException("dataType can't be null");

        this.id = fieldId;
        this.title = title;
        this.description = description;
        this.isVisibleByDefault = isVisibleByDefault;
        this.isHideable = isHideable;
        this.isPrimaryId = isPrimaryId;
        this.linkedTableId = linkedId;
        this.dataType = dataType;
    }

    /**
     * A primary key column is always visible by default, can't be hidden and has no link.
     */
    public static DataModelField primary(String fieldId, String title, String description, DataType dataType) {
        return new DataModelField(fieldId, title, description, true, false, true, null, dataType);
    }
    
    /**
     * A linked column names another table's ID, is visible by default and can't be hidden; the
     * link ID is checked here, before construction, so the error names the link.
     */
    public static DataModelField linked(String fieldId, String title, String description, DataType dataType, String linkedId) {
        if (linkedId == null)
            throw new NullPointerException("linkedTableId can't be null for a linked field");
        
        return new DataModelField(fieldId, title, description, true, false, false, linkedId, dataType);
    }

    /**
     * Example: passing false for both flags gives a field that is visible and not hideable, the
     * same flags as a primary field but without the primary mark.
     */
    public static DataModelField regular(String fieldId, String title, String description, DataType dataType,
            boolean isVisableByDefault, boolean isHideable) {

        // a field that is neither visible nor hideable could never be shown
        if (!isVisableByDefault && !isHideable)
            isVisableByDefault = true;

        return new DataModelField(fieldId, title, description, isVisableByDefault, isHideable, false, null, dataType);
    }

    /**
     * The plain form is visible by default and can be hidden.
     */
    public static DataModelField regular(String fieldId, String title, String description, DataType dataType) {
        return regular(fieldId, title, description, dataType, true, true);
    }

    /**
     * The field starts hidden but can be shown because it is hideable, so the adjustment in the
     * full regular method never applies here.
     */
    public static DataModelField hidden(String fieldId, String title, String description, DataType dataType) {
        return regular(fieldId, title, description, dataType, false, true);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public boolean isPrimaryId() {
        return this.isPrimaryId;
    }

    @Override
    public String getLinkedTableId() {
        return this.linkedTableId;
    }

    @Override
    public boolean isVisibleByDefault() {
        return this.isVisibleByDefault;
    }

    @Override
    public boolean isHideable() {
        return this.isHideable;
    }

    @Override
    public DataType getDataType() {
        return this.dataType;
    }
}
